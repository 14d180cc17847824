package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

import kotlinx.coroutines.CoroutineScope

internal class SetCallActionExtendedRoutine(
    val impl: ServiceUseCaseImpl,
    val id: String,
    val action: String,
    val text: String?,
    val lang: String?,
    val audio: String?,
    val male: Boolean?,
    val stream: Boolean,
    val autoPilot: Boolean,
    val record: Boolean,
    val listener: (StatusResponse) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    fun run() {
        impl.processAction(SetCallActionOptionsCall(this), SetCallActionOptionsResult(this))
    }
}
