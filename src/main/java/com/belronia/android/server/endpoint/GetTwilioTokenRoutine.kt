package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.TokenResponse

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal class GetTwilioTokenRoutine(
    private val impl: ServiceUseCaseImpl,
    private val listener: (TokenResponse) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        impl.processAction({ impl.endpointControl.getTwilioToken() }, { response ->
            try {
                // An Exception thrown by the listener is logged with Timber instead of being rethrown.
                listener(response)
            } catch (e: Exception) {
                Timber.e(e)
            }
        })
    }
}
