package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

/**
 * Text comes before address here, the same order sendSmsMessage takes them.
 */
internal class SendSmsMessageTask(
    val impl: ServiceUseCaseImpl,
    val text: String,
    val address: String,
    val listener: (StatusResponse) -> Unit
) {
    fun run() {
        impl.processAction(SendSmsMessageCall(this), SendSmsMessageResult(this))
    }
}
