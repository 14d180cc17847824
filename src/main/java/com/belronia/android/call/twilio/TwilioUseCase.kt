/*
 * Declares Twilio operations: initialization and token checks, token updates, registration and
 * disconnect.
 */
package com.belronia.android.call.twilio

interface TwilioUseCase {
    val needsNewToken: Boolean

    fun checkInitialized()

    fun checkToken()

    fun updateToken(token: String)

    fun register()

    fun disconnect()
}
