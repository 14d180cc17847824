package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

/**
 * Submits the SMS code under requestId; listener receives the StatusResponse that processAction
 * passes to useResponse.
 */
class VerifySmsCodeTask(private val impl: ServiceUseCaseImpl,
                        private val code: String,
                        private val requestId: String,
                        private val listener: (StatusResponse) -> Unit) {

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
