/*
 * Reports a success flag with optional error and operator, both defaulting to null.
 */
package com.belronia.android.event

data class TestCallEvent(
    val success: Boolean,
    val error: String? = null,
    val operator: String? = null
)
