/*
 * Requests a Twilio token through endpointControl inside processAction and hands the TokenResponse
 * to the listener.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.TokenResponse

import timber.log.Timber

fun ServiceUseCaseImpl.getTwilioToken(listener: (TokenResponse) -> Unit) {
    processAction({ endpointControl.getTwilioToken() }, { response ->
        try {
            listener(response)
        } catch (e: Exception) {
            Timber.e(e)
        }
    })
}
