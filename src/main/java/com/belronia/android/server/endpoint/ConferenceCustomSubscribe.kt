package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.CustomConferenceResponse
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusThrowable

import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe

class ConferenceCustomSubscribe(
    private val service: ServiceUseCaseImpl,
    private val callSid: String,
    private val conferenceId: String,
    private val text: String?,
    private val url: String?,
    private val lang: String?,
    private val music: Boolean
) : SingleOnSubscribe<CustomConferenceResponse> {

    override fun subscribe(emitter: SingleEmitter<CustomConferenceResponse>) {
        service.processAction(
            {
                service.endpointControl
                    .conferenceCustom(callSid, conferenceId, text, url, lang, music)
            },
            { response: CustomConferenceResponse ->
                if (response.status == Status.OK) {
                    // Unlike ConferenceSubscribe, there is no emulator check and the whole
                    // response is emitted. A non-OK status always fails here.
                    emitter.onSuccess(response)
                } else {
                    // The error carries only the status. The rest of the response is dropped.
                    emitter.onError(StatusThrowable(response.status))
                }
            }
        )
    }
}
