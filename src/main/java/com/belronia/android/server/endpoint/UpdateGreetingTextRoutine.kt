package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.UpdateGreetingResponse

import kotlinx.coroutines.CoroutineScope

/**
 * Holds text, number, language and listener; request and handler read all of them from here.
 */
internal class UpdateGreetingTextRoutine(
    val service: ServiceUseCaseImpl,
    val text: String,
    val number: String?,
    val language: String?,
    val listener: (UpdateGreetingResponse) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = execute()

    fun execute() {
        this.service.processAction(UpdateGreetingTextRequest(this), UpdateGreetingTextResponseHandler(this))
    }
}
