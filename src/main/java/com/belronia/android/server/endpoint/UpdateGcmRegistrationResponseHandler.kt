/*
 * Hands the registration StatusResponse straight to the routine's listener, so any non-OK status
 * must be handled there.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class UpdateGcmRegistrationResponseHandler(private val action: UpdateGCMRegistrationRoutine) : (StatusResponse) -> Unit {
    override fun invoke(response: StatusResponse) {
        this.action.listener(response)
    }
}
