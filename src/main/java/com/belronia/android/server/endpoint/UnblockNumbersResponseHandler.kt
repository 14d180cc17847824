/*
 * Maps an unblock StatusResponse onto an RxJava Single. OK succeeds with the status, and every
 * other status fails with a StatusThrowable.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusResponse
import com.belronia.android.server.endpoint.data.StatusThrowable

import io.reactivex.rxjava3.core.SingleEmitter

internal class UnblockNumbersResponseHandler(private val subscriber: SingleEmitter<Status>) : (StatusResponse) -> Unit {
    override fun invoke(response: StatusResponse) {
        val status = response.status

        if (status == Status.OK) {
            this.subscriber.onSuccess(status)
        } else {
            // Failures carry their original code inside the StatusThrowable, so downstream error
            // handlers can tell the statuses apart.
            this.subscriber.onError(StatusThrowable(status))
        }
    }
}
