/*
 * Fetches the greeting for a phone number through endpointControl inside processAction and
 * delivers the GreetingResponse to the listener.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.GreetingResponse

import timber.log.Timber

fun ServiceUseCaseImpl.getGreeting(number: String, listener: (GreetingResponse) -> Unit) {
    processAction({ endpointControl.getGreeting(number) }, { response ->
        try {
            listener(response)
        } catch (e: Exception) {
            Timber.e(e)
        }
    })
}
