/*
 * Contract for the screening controller and the Serializable launch parameters it is initialised
 * with, all optional with null or false defaults.
 */
package com.belronia.android.ui.call.screener

import java.io.Serializable

interface ScreenerController {
    fun init(params: Params?)

    data class Params(
        val callSid: String? = null,
        val url: String? = null,
        val textToSpeak: String? = null,
        val language: String? = null,
        val operation: Operation? = null,
        val isScreenerCall: Boolean = false,
        val isDeviceCall: Boolean = false,
        val number: String? = null
    ): Serializable

    enum class Operation {
        OP_HANGUP
    }
}
