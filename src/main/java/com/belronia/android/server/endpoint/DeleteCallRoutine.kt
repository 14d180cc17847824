package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

import kotlinx.coroutines.CoroutineScope

internal class DeleteCallRoutine(
    private val impl: ServiceUseCaseImpl,
    private val callId: String,
    private val listener: (StatusResponse) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The response is forwarded as is, so the listener checks the status.
        impl.processAction({ impl.endpointControl.deleteCall(callId) }, { response ->
            listener(response)
        })
    }
}
