/*
 * When invoked, passes the routine's text, number and language, in that argument order, to
 * endpointControl.updateGreetingText and returns its response.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.UpdateGreetingResponse

internal class UpdateGreetingTextRequest(private val action: UpdateGreetingTextRoutine) : () -> UpdateGreetingResponse {
    override fun invoke(): UpdateGreetingResponse {
        return this.action.service.endpointControl.updateGreetingText(this.action.text, this.action.number, this.action.language)
    }
}
