/*
 * Wraps the acknowledge-voicemail request as a no-argument function that calls
 * endpointControl.ackVoicemail with the routine's voicemailId and returns its status.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class AckVoicemailCall(private val routine: AckVoicemailRoutine) : () -> StatusResponse {
    override fun invoke(): StatusResponse {
        return routine.serviceUseCase.endpointControl.ackVoicemail(routine.voicemailId)
    }
}
