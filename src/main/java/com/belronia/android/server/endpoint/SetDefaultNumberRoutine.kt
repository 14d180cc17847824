package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

import kotlinx.coroutines.CoroutineScope

internal class SetDefaultNumberRoutine(val impl: ServiceUseCaseImpl, val number: String, val listener: (StatusResponse) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = execute()

    fun execute() {
        // Call and result are both built from this routine rather than from copied fields.
        this.impl.processAction(SetDefaultNumberCall(this), SetDefaultNumberResult(this))
    }
}
