package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.VoicemailResponse

import kotlinx.coroutines.CoroutineScope

internal class LoadVoicemailsSinceRoutine(
    private val impl: ServiceUseCaseImpl,
    private val since: Long, private val limit: Int,
    private val listener: (response: VoicemailResponse) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The whole response, status included, is forwarded; since and limit are passed through
        // unchanged.
        impl.processAction({
            impl.endpointControl.loadVoicemailsSince(since, limit)
        }) { response ->
            listener(response)
        }
    }
}
