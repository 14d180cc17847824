/*
 * Defines the call screening contract: a synchronous screenCall verdict, an asynchronous spam
 * check that answers through a listener, and an idle reset.
 */
package com.belronia.android.call.detect

interface CACallScreeningHandler {
    sealed class Result {
        data class PROCEED(val show_wheel: Boolean = true) : Result()
        object HANGUP : Result()
        object ALREADY_SCREENING : Result()
    }

    fun screenCall(phoneNumber: String?): Result

    fun detectSpam(phoneNumber: String?, listener: (Result) -> Unit)

    fun onIdle()
}
