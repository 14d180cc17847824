package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.UpdateGreetingResponse

internal class UpdateGreetingUrlAction(
    val service: ServiceUseCaseImpl,
    val greetingUrl: String,
    val number: String,
    val listener: (UpdateGreetingResponse) -> Unit,
) {
    fun execute() {
        // Request and handler both take this action, reading greetingUrl, number and listener from
        // it.
        this.service.processAction(UpdateGreetingUrlRequest(this), UpdateGreetingUrlResponseHandler(this))
    }
}
