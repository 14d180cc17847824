/*
 * Carries one optional error string, which is null when omitted.
 */
package com.belronia.android.event

data class NumberVerifyEvent(
    val error: String? = null
)
