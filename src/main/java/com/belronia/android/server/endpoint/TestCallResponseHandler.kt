/*
 * Turns a StatusResponse into the outcome of an RxJava Single. An OK status succeeds with that
 * status, and any other status fails with it.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusResponse
import com.belronia.android.server.endpoint.data.StatusThrowable

import io.reactivex.rxjava3.core.SingleEmitter

internal class TestCallResponseHandler(
    private val subscriber: SingleEmitter<Status>,
) : (StatusResponse) -> Unit {
    override fun invoke(response: StatusResponse) {

        val status = response.status

        if (status == Status.OK) {
            subscriber.onSuccess(status)
        } else {
            // A non-OK code reaches subscribers as an error, so they read the code from the
            // StatusThrowable rather than from a success value.
            subscriber.onError(StatusThrowable(status))
        }
    }
}
