/*
 * Hosts the settings fragment. On create it logs the screen event, locks phones to portrait,
 * applies the theme and toolbar, and starts an optional banner ad. It adds the fragment only on a
 * fresh start and otherwise finds the one the fragment manager restored. Activity results are
 * passed to the fragment's controller, and the home arrow closes the screen.
 */
package com.belronia.android.ui.preference

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup

import com.belronia.android.R
import com.belronia.android.feature.AdsUseCase
import com.belronia.android.party.events.EventData
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils

class SettingsPreferencesActivity : BaseActivity() {

    private var mainFragment: SettingsPreferenceFragment? = null

    private var mAdController: AdsUseCase.Controller? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UI.setCurrentActivity(this)
        events.logEvent(EventData.SHOW_PREFERENCES)
        if (!Utils.isTablet(this)) {
            // orientation portrait
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        applyLightThemeIfRequested()
        setContentView(R.layout.activity_settings)
        buildCommonToolbar()

        // show banner ad if required
        adUseCase.loadBannerAdIfRequired(this.findViewById<ViewGroup>(R.id.bannerAdView), {
            // The callback may arrive later. The controller kept here is removed in onDestroy.
            mAdController = it
        })

        if (savedInstanceState == null) {
            // The fragment is added only when there is no saved state. After recreation the
            // fragment manager restores it, so adding it again would stack a second copy in the
            // container.
            mainFragment = SettingsPreferenceFragment().also { mainFragment ->
                supportFragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, mainFragment).commit()
            }
        } else {
            // The as? cast yields null if the container holds no fragment of this type, and
            // results are then not passed on.
            mainFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? SettingsPreferenceFragment
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mAdController?.remove()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        // Returning false leaves any item other than the home arrow to other handlers.
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on without filtering by request code. The controller decides what
        // to do with it.
        mainFragment?.controller?.onActivityResult(requestCode, resultCode, data)
    }
}
