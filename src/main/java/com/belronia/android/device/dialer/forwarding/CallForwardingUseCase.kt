package com.belronia.android.device.dialer.forwarding

import com.belronia.libs.recover.device.dialer.forwarding.Carrier

/**
 * Adds two-step activation. Step 2 takes no request code and reuses the one passed to step 1.
 */
interface CallForwardingUseCase :
    com.belronia.libs.recover.device.dialer.forwarding.CallForwardingUseCase {

    /**
     * Activate call forwarding, step 1
     */
    fun activateStep1(carrier: Carrier, requestCode: Int)

    /**
     * Activate call forwarding, step 2
     */
    fun activateStep2(carrier: Carrier)
}
