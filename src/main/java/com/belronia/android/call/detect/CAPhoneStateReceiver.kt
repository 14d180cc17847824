package com.belronia.android.call.detect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belronia.android.app.BelroNiaApplication

/**
 * Receives android.intent.action.PHONE_STATE and hands the intent on to the phone-state controller.
 */
class CAPhoneStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            val app = it.applicationContext as BelroNiaApplication
            app.componentRoot.phoneStateReceiverController.onReceive(intent)
        }
    }
}
