/*
 * Hosts the how-it-works pager screen by building an adapter and a view from factories and handing
 * both to a controller. Back presses and the page count are then forwarded to that controller. The
 * controller is only assigned in onCreate, so the forwarding methods need onCreate to have run
 * first.
 */
package com.belronia.android.ui.onboarding.how.classic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.FrameLayout
import com.belronia.android.R
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.utils.Utils

class HowItWorksActivity() : BaseActivity(), HowItWorksAdapter.Listener {
    lateinit var controller: HowItWorksController

    /**
     * The back press is fully delegated and super is not called, so the controller decides whether
     * the screen closes.
     */
    override fun onBackPressed() {
        controller.onBackPressed()
    }

    override fun getItemCount(): Int {
        return controller.getItemCount()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        // Phones are locked to portrait; if setting the orientation fails, the error is logged and
        // the screen still opens.
        if (!Utils.isTablet(this)) {
            try {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } catch (e: Exception) {
                events.logError("Orientation", e)
            }
        }
        setContentView(R.layout.activity_main_frame)
        val content = findViewById<FrameLayout>(R.id.content)
        val adapter = HowItWorksAdapter(supportFragmentManager, this)
        val viewMvc = viewMvcFactory.allocHowItWorksViewMvc(content)
        controller = controllerFactory.allocHowItWorksController(this, viewMvc, adapter)
        // The flag is passed on only when the extra exists, so intents from newInstance leave the
        // controller's own default in place.
        if (intent != null && intent.hasExtra("fromDrawer")) {
            controller.setFromDrawer(intent.getBooleanExtra("fromDrawer", false))
        }
        content.addView(viewMvc.rootView)
    }

    companion object {
        fun newInstance(activity: Activity, requestCode: Int) {
            val i = Intent(activity, HowItWorksActivity::class.java)
            activity.startActivityForResult(i, requestCode)
        }

        fun getNewIntent(context: Context?, fromDrawer: Boolean): Intent {
            val intent = Intent(context, HowItWorksActivity::class.java)
            intent.putExtra("fromDrawer", fromDrawer)
            return intent
        }
    }
}
