package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

import kotlinx.coroutines.CoroutineScope

/**
 * Shares setCallAction with SetCallActionExtendedRoutine; this overload passes code and stream only.
 */
internal class SetCallActionRoutine(
    val impl: ServiceUseCaseImpl,
    val id: String,
    val action: String,
    val code: String?,
    val stream: Boolean,
    val listener: (StatusResponse) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    fun run() {
        impl.processAction(SetCallActionCall(this), SetCallActionResult(this))
    }
}
