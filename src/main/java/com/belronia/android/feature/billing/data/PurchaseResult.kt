/*
 * Carries a purchase outcome: billing data and price, or error details and cancellation.
 */
package com.belronia.android.feature.billing.data

data class PurchaseResult(
    val data: BillingData? = null,

    val priceCents: Int = 0,

    val error: String? = null,

    val errorName: String? = null,

    val userCancelled: Boolean = false
)
