/*
 * Completes a screen-call Single from the response: an OK status becomes the emitted value, and
 * any other status becomes an error.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusResponse
import com.belronia.android.server.endpoint.data.StatusThrowable
import io.reactivex.rxjava3.core.SingleEmitter

internal class ScreenCallResult(
    private val subscriber: SingleEmitter<Status>
) : (StatusResponse) -> Unit {
    override fun invoke(response: StatusResponse) {
        // Read once, so that success emits and failure wraps the same status value.
        val status = response.status
        if (status == Status.OK) {
            subscriber.onSuccess(status)
        } else {
            subscriber.onError(StatusThrowable(status))
        }
    }
}
