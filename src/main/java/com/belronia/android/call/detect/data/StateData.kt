/*
 * Pairs a required state string with an optional number and name.
 */
package com.belronia.android.call.detect.data

data class StateData(
        val number: String? = null,
        val name: String? = null,
        val state: String
)
