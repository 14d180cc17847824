/*
 * Hangs up callSid via endpointControl with a URL and voicemail flag, then reports the response
 * status to listener.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status

internal suspend fun ServiceUseCaseImpl.hangupWithUrlAction(
    callSid: String, url: String,
    voicemail: Boolean,
    listener: (status: Status) -> Unit
) {
    processAction({
        endpointControl.hangup(callSid, url, voicemail)
    }) { response ->
        listener(response.status)
    }
}
