/*
 * Deletes one voicemail through endpointControl inside processAction and reports the outcome to
 * the listener.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.data.VoicemailItem
import com.belronia.android.server.endpoint.data.StatusResponse

fun ServiceUseCaseImpl.deleteVoicemail(voicemailToDelete: VoicemailItem, listener: (StatusResponse) -> Unit) {
    // The whole VoicemailItem goes to endpointControl, not just an id, and the StatusResponse
    // reaches the listener as is.
    processAction({ endpointControl.deleteVoicemail(voicemailToDelete) }, { response ->
        listener(response)
    })
}
