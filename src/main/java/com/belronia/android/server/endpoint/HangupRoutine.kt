package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal class HangupRoutine(
    private val impl: ServiceUseCaseImpl,
    private val callSid: String, private val text: String?,
    private val language: String, private val male: Boolean,
    private val voicemail: Boolean,
    private val listener: (status: Status) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        impl.processAction({
            impl.endpointControl.hangup(callSid, text, language, male, voicemail)
        }) { response ->
            try {
                // Exceptions thrown by the listener are logged and swallowed here, so they never reach
                // processAction.
                listener(response.status)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }
}
