package com.belronia.android.server.endpoint

import com.belronia.android.data.VoicemailItem
import com.belronia.android.server.endpoint.data.StatusResponse

import kotlinx.coroutines.CoroutineScope

internal class DeleteVoicemailRoutine(
    private val impl: ServiceUseCaseImpl,
    private val voicemailToDelete: VoicemailItem,
    private val listener: (StatusResponse) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The whole VoicemailItem is handed to the endpoint, not only an id.
        impl.processAction({ impl.endpointControl.deleteVoicemail(voicemailToDelete) }, { response ->
            listener(response)
        })
    }
}
