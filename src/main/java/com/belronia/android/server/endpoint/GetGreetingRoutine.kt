package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.GreetingResponse

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal class GetGreetingRoutine(
    private val impl: ServiceUseCaseImpl,
    private val number: String?,
    private val listener: (GreetingResponse) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        impl.processAction({ impl.endpointControl.getGreeting(number) }, { response ->
            try {
                // An Exception thrown by the listener is logged here, not passed back to
                // processAction.
                listener(response)
            } catch (e: Exception) {
                Timber.e(e)
            }
        })
    }
}
