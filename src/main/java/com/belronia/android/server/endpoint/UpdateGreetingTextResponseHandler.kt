/*
 * Passes the greeting-text update response to the routine's listener. An Exception thrown by the
 * listener is logged through Timber instead of reaching the caller.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.UpdateGreetingResponse

import timber.log.Timber

internal class UpdateGreetingTextResponseHandler(private val action: UpdateGreetingTextRoutine) : (UpdateGreetingResponse) -> Unit {
    override fun invoke(response: UpdateGreetingResponse) {
        try {
            this.action.listener(response)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
