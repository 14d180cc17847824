package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status

import kotlinx.coroutines.CoroutineScope

class DeleteAllCallsRoutine(
    val service: ServiceUseCaseImpl,
    val listener: (Status) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The listener gets the status of every response, whatever it is.
        service.processAction(DeleteAllCallsRequest(this), DeleteAllCallsResponseHandler(this))
    }
}
