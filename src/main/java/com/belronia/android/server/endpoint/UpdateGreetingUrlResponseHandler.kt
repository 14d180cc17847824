/*
 * Delivers the greeting-URL update response to the routine's listener. Any Exception from the
 * listener is logged with Timber and not rethrown to the caller.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.UpdateGreetingResponse

import timber.log.Timber

internal class UpdateGreetingUrlResponseHandler(private val action: UpdateGreetingUrlRoutine) : (UpdateGreetingResponse) -> Unit {
    override fun invoke(response: UpdateGreetingResponse) {
        try {
            this.action.listener(response)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
