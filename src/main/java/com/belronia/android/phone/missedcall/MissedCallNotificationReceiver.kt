/*
 * Turns the system's show-missed-calls broadcast into the app's own missed call notifications
 * through the missed call use case of the application's component root; other actions are only
 * traced, and a null context does nothing.
 */
package com.belronia.android.phone.missedcall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belronia.android.app.BelroNiaApplication

/**
 * Intercepts notification about missed call.
 */
class MissedCallNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            val app = it.applicationContext as BelroNiaApplication
            val root = app.componentRoot

            val events = root.events
            when (val action = intent?.action) {
                "android.telecom.action.SHOW_MISSED_CALLS_NOTIFICATION" -> {
                    root.missedCallUseCase.queryAndIssueMissedCallNotifications()
                }
                null -> events.logTrace("MissedCallNotificationReceiver: no action")
                else -> events.logTrace("MissedCallNotificationReceiver: " + action)
            }
        }
    }

}
