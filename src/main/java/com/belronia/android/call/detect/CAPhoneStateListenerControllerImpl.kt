/*
 * Keeps the latest telephony listener readings in companion-object fields, so every instance
 * shares them and answers the forwarding and in-service queries with whatever the most recent
 * callback stored, whichever instance received it.
 */
package com.belronia.android.call.detect

import android.content.Context
import android.telephony.ServiceState

import com.belronia.android.utils.UI

import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

class CAPhoneStateListenerControllerImpl(
    private val context: Context,
) : CAPhoneStateListenerController {

    // SHARED
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    companion object {
        /**
         * -1 marks that no data connection state has arrived yet, so the first callback only
         * records its value and logs nothing.
         */
        private var LAST_STATE = -1
        private val CALL_FORWARDING = AtomicBoolean()
        private var CURRENT_SERVICE_STATE: ServiceState? = null
    }

    override fun onCallForwardingIndicatorChanged(cfi: Boolean) {
        Timber.i("onCallForwardingIndicatorChanged: $cfi")
        // Comparing first means the home screen is refreshed only when the forwarding flag
        // actually flips, not on repeated identical indicators.
        if (cfi != CALL_FORWARDING.get()) {
            CALL_FORWARDING.set(cfi)
            UI.updateHome(context)
        }
    }

    override
    val callForwardingActive get() = CALL_FORWARDING.get()

    override fun onDataConnectionStateChanged(state: Int) {
        val last = LAST_STATE
        LAST_STATE = state
        if (last < 0) {
            return
        }
        if (last != state) {
            Timber.i("onDataConnectionStateChanged ${state}")
        }
    }

    override fun onServiceStateChanged(serviceState: ServiceState) {
        CURRENT_SERVICE_STATE = serviceState
    }

    override
    /**
     * Stays false until the first service state callback has been stored.
     */
    val inService get() = CURRENT_SERVICE_STATE?.state == ServiceState.STATE_IN_SERVICE
}
