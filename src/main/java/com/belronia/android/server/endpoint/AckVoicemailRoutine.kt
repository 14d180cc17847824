package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

import kotlinx.coroutines.CoroutineScope

class AckVoicemailRoutine(
    val serviceUseCase: ServiceUseCaseImpl,
    val voicemailId: String,
    val listener: (StatusResponse) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = ackVoicemail()

    suspend fun ackVoicemail() {
        // Both the call and the listener objects get this instance as their only argument.
        serviceUseCase.processAction(
            AckVoicemailCall(this),
            AckVoicemailListener(this)
        )
    }

}
