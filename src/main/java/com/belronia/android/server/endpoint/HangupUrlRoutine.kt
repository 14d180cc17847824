package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status

import kotlinx.coroutines.CoroutineScope

internal class HangupUrlRoutine(
    private val impl: ServiceUseCaseImpl,
    private val callSid: String, private val url: String,
    private val voicemail: Boolean,
    private val listener: (status: Status) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Unlike the text variant, exceptions thrown by this listener are not caught here.
        impl.processAction({
            impl.endpointControl.hangup(callSid, url, voicemail)
        }) { response ->
            listener(response.status)
        }
    }
}
