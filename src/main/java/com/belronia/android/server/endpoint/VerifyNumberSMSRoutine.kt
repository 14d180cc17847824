package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

import kotlinx.coroutines.CoroutineScope

/**
 * Requests an SMS verification for number under requestId; listener receives the StatusResponse
 * that processAction passes to useResponse.
 */
class VerifyNumberSMSRoutine(private val impl: ServiceUseCaseImpl,
                          private val number: String,
                          private val requestId: String,
                          private val listener: (StatusResponse) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = start()


    fun start() {
        impl.processAction(
            blockingCallAction = {
                impl.endpointControl.verifyNumberSMS(number, requestId)
            },
            useResponse = {
                listener(it)
            }
        )
    }
}
