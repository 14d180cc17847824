package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

import kotlinx.coroutines.CoroutineScope

/**
 * Text comes before address here, the same order sendSmsMessage takes them.
 */
internal class SendSmsMessageRoutine(
    val impl: ServiceUseCaseImpl,
    val text: String,
    val address: String,
    val listener: (StatusResponse) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    fun run() {
        impl.processAction(SendSmsMessageCall(this), SendSmsMessageResult(this))
    }
}
