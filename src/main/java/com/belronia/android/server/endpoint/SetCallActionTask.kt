package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

/**
 * Shares setCallAction with SetCallActionOptionsTask; this overload passes code and stream only.
 */
internal class SetCallActionTask(
    val impl: ServiceUseCaseImpl,
    val id: String,
    val action: String,
    val code: String,
    val stream: Boolean,
    val listener: (StatusResponse) -> Unit
) {
    fun run() {
        impl.processAction(SetCallActionCall(this), SetCallActionResult(this))
    }
}
