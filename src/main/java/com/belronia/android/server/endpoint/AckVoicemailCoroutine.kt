/*
 * Acknowledges a voicemail by passing processAction a request and a response, each built from this
 * holder of service, voicemail id and listener.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status

class AckVoicemailCoroutine(
    val service: ServiceUseCaseImpl,
    val voicemailId: String,
    val listener: (Status) -> Unit
) {
    suspend fun ackVoicemail() {
        service.processAction(
            AckVoicemailRequest(this),
            AckVoicemailResponse(this)
        )
    }

}
