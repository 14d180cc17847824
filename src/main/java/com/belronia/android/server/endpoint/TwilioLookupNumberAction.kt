package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.TwilioLookupResponse

internal class TwilioLookupNumberAction(val service: ServiceUseCaseImpl, val number: String, val listener: (TwilioLookupResponse) -> Unit) {
    /**
     * The request and handler share this action for service, number and listener.
     */
    fun execute() {
        this.service.processAction(TwilioLookupRequest(this), TwilioLookupResponseHandler(this))
    }
}
