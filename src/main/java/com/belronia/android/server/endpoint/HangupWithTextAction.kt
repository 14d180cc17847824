/*
 * Hangs up callSid via endpointControl with text, language, voice and voicemail options, then
 * passes the response status to listener.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status

import timber.log.Timber

internal suspend fun ServiceUseCaseImpl.hangupWithTextAction(
    callSid: String, text: String,
    language: String, male: Boolean,
    voicemail: Boolean,
    listener: (status: Status) -> Unit
) {
    processAction({
        endpointControl.hangup(callSid, text, language, male, voicemail)
    }) { response ->
        try {
            // Exceptions thrown by listener are logged, not rethrown.
            listener(response.status)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
