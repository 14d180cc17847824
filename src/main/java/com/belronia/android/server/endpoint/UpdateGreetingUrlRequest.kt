/*
 * When invoked, passes the routine's greetingUrl and number, in that order, to
 * endpointControl.updateGreetingUrl and returns the UpdateGreetingResponse.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.UpdateGreetingResponse

internal class UpdateGreetingUrlRequest(private val action: UpdateGreetingUrlRoutine) : () -> UpdateGreetingResponse {
    override fun invoke(): UpdateGreetingResponse {
        return this.action.service.endpointControl.updateGreetingUrl(this.action.greetingUrl, this.action.number)
    }
}
