/*
 * Builds the settings screen from the main_preferences XML and connects it to a view MVC and a
 * controller taken from the dependency factories. The lazy properties look up the host activity
 * and the application only when first read, so they must not be read before the fragment is
 * attached to a SettingsPreferencesActivity. controller is set only once onCreatePreferences has
 * run.
 */
package com.belronia.android.ui.preference

import android.content.Context
import android.os.Bundle

import androidx.lifecycle.LifecycleObserver
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.belronia.android.R
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.di.BoundComponentRoot
import com.belronia.android.di.ComponentRoot
import com.belronia.android.di.ControllerFactory
import com.belronia.android.di.ViewMvcFactory

class SettingsPreferenceFragment : PreferenceFragmentCompat(), LifecycleObserver {

    val app by lazy { act.applicationContext as BelroNiaApplication }

    private val act by lazy { activity as SettingsPreferencesActivity }

    private val componentRoot: ComponentRoot by lazy { app.componentRoot }

    private val boundComponentRoot: BoundComponentRoot by lazy { act.boundComponentRoot }

    private val ctx: Context by lazy { act }

    /**
     * This is a getter, not a stored value, so each access reads the factory again from the
     * activity's bound root.
     */
    private val controllerFactory: ControllerFactory get() = boundComponentRoot.controllerFactory

    private val viewMvcFactory: ViewMvcFactory get() = componentRoot.viewMvcFactory

    lateinit var controller: SettingsPreferenceController

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Writes the defaults from the XML into shared preferences before the screen is inflated.
        // Passing true makes it read the defaults every time, but it does not overwrite values the
        // user has already set.
        PreferenceManager.setDefaultValues(ctx, R.xml.main_preferences, true)
        addPreferencesFromResource(R.xml.main_preferences)
        // The view MVC must exist before the controller, because the controller is built from it.
        val mvc = viewMvcFactory.allocSettingsPreferenceViewMvc(this)
        controller = controllerFactory.allocSettingsPreferenceController(act, mvc)
    }

}
