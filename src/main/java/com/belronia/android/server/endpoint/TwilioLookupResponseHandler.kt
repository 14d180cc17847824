/*
 * Forwards the lookup response unchanged to the owning routine's listener, with no status check or
 * error handling here.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.TwilioLookupResponse

internal class TwilioLookupResponseHandler(private val action: TwilioLookupNumberRoutine) : (TwilioLookupResponse) -> Unit {
    override fun invoke(response: TwilioLookupResponse) {
        this.action.listener(response)
    }
}
