package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

import kotlinx.coroutines.CoroutineScope

internal class ReadAllVoicemailsRoutine(
    val impl: ServiceUseCaseImpl,
    val listener: (StatusResponse) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    /**
     * Each run builds a fresh call and result pair.
     */
    fun run() {
        impl.processAction(ReadAllVoicemailsCall(this), ReadAllVoicemailsResult(this))
    }
}
