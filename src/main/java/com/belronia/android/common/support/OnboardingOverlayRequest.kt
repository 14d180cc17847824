package com.belronia.android.common.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity

import com.belronia.android.party.events.EventsUseCase

class OnboardingOverlayRequest(
    private val activity: AppCompatActivity,
    private val events: EventsUseCase
) {

    private val handler: Handler by lazy { Handler() }
    private val applicationContext: Context by lazy { activity.applicationContext }

    fun showPermitOverlaySettingsActivity(requestCode: Int) {
        events.logEvent("onboarding_overlay")
        // When the overlay permission is already granted, neither the settings screen nor the
        // polling is started.
        if (!Settings.canDrawOverlays(applicationContext)) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
            activity.startActivityForResult(intent, requestCode)
            // The first check runs one second after the settings screen opens. After that,
            // checkForPermission reschedules itself.
            handler.postDelayed(checkForPermission, 1000)
        }
    }

    // Polls until the overlay permission is granted, then brings the activity back to front
    private var checkForPermission: Runnable = object : Runnable {
        override fun run() {
            if (Settings.canDrawOverlays(applicationContext)) {
                // Relaunches this activity's own class so the user comes back from the settings
                // screen.
                val intent = Intent(applicationContext, activity.javaClass)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(intent)
            } else if (!activity.isDestroyed) {
                // There is no retry limit. The check repeats every 300 ms for as long as the
                // permission stays denied and the activity has not been destroyed.
                handler.postDelayed(this, 300)
            }
        }
    }
}
