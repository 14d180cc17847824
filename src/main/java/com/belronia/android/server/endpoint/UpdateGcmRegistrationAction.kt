package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class UpdateGcmRegistrationAction(val service: ServiceUseCaseImpl, val registrationId: String, val listener: (StatusResponse) -> Unit) {
    /**
     * Request and handler both read registrationId and listener from this action.
     */
    fun execute() {
        this.service.processAction(UpdateGcmRegistrationRequest(this), UpdateGcmRegistrationResponseHandler(this))
    }
}
