/*
 * Contract for receiving telephony state changes and exposing whether call forwarding is active
 * and service is available.
 */
package com.belronia.android.call.detect

import android.telephony.ServiceState

interface CAPhoneStateListenerController {
    val callForwardingActive: Boolean

    val inService: Boolean

    fun onCallForwardingIndicatorChanged(cfi: Boolean)

    fun onDataConnectionStateChanged(state: Int)

    fun onServiceStateChanged(serviceState: ServiceState)
}
