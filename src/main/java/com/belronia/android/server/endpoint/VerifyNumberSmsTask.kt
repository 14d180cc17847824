package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

/**
 * Requests an SMS verification for number under requestId; listener receives the StatusResponse
 * that processAction passes to useResponse.
 */
class VerifyNumberSmsTask(private val impl: ServiceUseCaseImpl,
                          private val number: String,
                          private val requestId: String,
                          private val listener: (StatusResponse) -> Unit) {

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
