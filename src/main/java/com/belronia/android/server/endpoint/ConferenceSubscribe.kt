package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusResponse
import com.belronia.android.server.endpoint.data.StatusThrowable
import com.belronia.android.utils.Utils

import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe

class ConferenceSubscribe(
    private val service: ServiceUseCaseImpl,
    private val callSid: String,
    private val conferenceId: String,
    private val text: String?,
    private val musicOnly: Boolean,
    private val music: Boolean
) : SingleOnSubscribe<Status> {

    /**
     * The raw status is emitted, not the full response.
     */
    override fun subscribe(emitter: SingleEmitter<Status>) {
        service.processAction(
            { service.endpointControl.conference(callSid, conferenceId, text, musicOnly, music) },
            { response: StatusResponse ->
                val status = response.status
                // On an emulator every status counts as success
                if (Utils.isEmulator() || status == Status.OK) {
                    // On an emulator a non-OK status also arrives here. Subscribers must check the
                    // emitted value rather than assume it is OK.
                    emitter.onSuccess(status)
                } else {
                    emitter.onError(StatusThrowable(status))
                }
            }
        )
    }

}
