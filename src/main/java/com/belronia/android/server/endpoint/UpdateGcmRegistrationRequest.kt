/*
 * When invoked, passes the owning routine's registrationId to
 * endpointControl.updateGCMRegistration and returns the StatusResponse it gives back.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class UpdateGcmRegistrationRequest(private val action: UpdateGCMRegistrationRoutine) : () -> StatusResponse {
    override fun invoke(): StatusResponse {
        return this.action.service.endpointControl.updateGCMRegistration(this.action.registrationId)
    }
}
