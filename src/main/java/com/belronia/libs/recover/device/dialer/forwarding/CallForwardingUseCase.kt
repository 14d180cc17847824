/*
 * Exposes carrier lists and a deactivation dialog whose request code defaults to 77 when omitted.
 */
package com.belronia.libs.recover.device.dialer.forwarding

import androidx.annotation.StringRes

interface CallForwardingUseCase {

    val majorCarriers: List<Carrier>

    val enabledCarriers: List<Carrier>

    fun deactivateDialog(@StringRes titleRes: Int, carrier: CarrierType, requestCode: Int = 77)
}
