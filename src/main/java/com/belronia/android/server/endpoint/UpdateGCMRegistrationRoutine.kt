package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

import kotlinx.coroutines.CoroutineScope

internal class UpdateGCMRegistrationRoutine(val service: ServiceUseCaseImpl, val registrationId: String, val listener: (StatusResponse) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = execute()

    /**
     * Request and handler both read registrationId and listener from this action.
     */
    fun execute() {
        this.service.processAction(UpdateGcmRegistrationRequest(this), UpdateGcmRegistrationResponseHandler(this))
    }
}
