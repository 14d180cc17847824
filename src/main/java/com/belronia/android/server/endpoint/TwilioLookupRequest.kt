/*
 * When invoked, reads the service and number from the owning routine and returns endpointControl's
 * lookup result for that number.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.TwilioLookupResponse

internal class TwilioLookupRequest(private val action: TwilioLookupNumberRoutine) : () -> TwilioLookupResponse {
    override fun invoke(): TwilioLookupResponse {
        return this.action.service.endpointControl.twilioLookupNumber(this.action.number)
    }
}
