package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.TwilioLookupResponse

import kotlinx.coroutines.CoroutineScope

internal class TwilioLookupNumberRoutine(val service: ServiceUseCaseImpl, val number: String, val listener: (TwilioLookupResponse) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = execute()

    /**
     * The request and handler share this action for service, number and listener.
     */
    fun execute() {
        this.service.processAction(TwilioLookupRequest(this), TwilioLookupResponseHandler(this))
    }
}
