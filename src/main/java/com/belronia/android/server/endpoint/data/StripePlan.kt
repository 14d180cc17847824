/*
 * A plan record holding an amount, a currency and a trial length kept as a string.
 */
package com.belronia.android.server.endpoint.data

data class StripePlan(
    val description: Any?,
    val id: Any,
    val amount: Long,
    val currency: String,
    val trial_period_days: String
)
