package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.UpdateGreetingResponse

import kotlinx.coroutines.CoroutineScope

internal class UpdateGreetingUrlRoutine(
    val service: ServiceUseCaseImpl,
    val greetingUrl: String,
    val number: String?,
    val listener: (UpdateGreetingResponse) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = execute()

    fun execute() {
        // Request and handler both take this action, reading greetingUrl, number and listener from
        // it.
        this.service.processAction(UpdateGreetingUrlRequest(this), UpdateGreetingUrlResponseHandler(this))
    }
}
