package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.UpdateGreetingResponse

/**
 * Holds text, number, language and listener; request and handler read all of them from here.
 */
internal class UpdateGreetingTextAction(
    val service: ServiceUseCaseImpl,
    val text: String,
    val number: String,
    val language: String,
    val listener: (UpdateGreetingResponse) -> Unit,
) {
    fun execute() {
        this.service.processAction(UpdateGreetingTextRequest(this), UpdateGreetingTextResponseHandler(this))
    }
}
