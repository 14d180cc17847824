package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

import kotlinx.coroutines.CoroutineScope

/**
 * Submits the SMS code under requestId; listener receives the StatusResponse that processAction
 * passes to useResponse.
 */
class VerifySMSCodeRoutine(private val impl: ServiceUseCaseImpl,
                        private val code: String,
                        private val requestId: String,
                        private val listener: (StatusResponse) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = start()


    fun start() {
        impl.processAction(
            blockingCallAction = {
                impl.endpointControl.verifySMSCode(code, requestId)
            },
            useResponse = {
                listener(it)
            }
        )
    }
}
