package com.belronia.android.call.detect

import android.content.Intent

/** Handles phone state broadcasts. */
interface CAPhoneStateReceiverController {

    // HANDLERS
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    /** The call state is read from the string extra "state"
     * (TelephonyManager.EXTRA_STATE_IDLE / .EXTRA_STATE_RINGING / .EXTRA_STATE_OFFHOOK),
     * the phone number from the string extra "incoming_number". */
    fun onReceive(intent: Intent?)
}
