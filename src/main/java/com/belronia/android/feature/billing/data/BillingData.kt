/*
 * Bundles tier, period, expiry, grant flags and product text.
 */
package com.belronia.android.feature.billing.data

data class BillingData(
    val type: BillingType,
    val duration: BillingDuration,
    val isExpired: Boolean,
    val isGranted: Boolean,
    val productInfo: String
) {
    /**
     * True for any tier but NONE.
     */
    val hasSubscription: Boolean
        get() = this.type !== BillingType.NONE
}
