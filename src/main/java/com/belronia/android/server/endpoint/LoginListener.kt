package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.LoginResponse
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusThrowable

import io.reactivex.rxjava3.core.SingleEmitter

/**
 * Turns a login callback into a Single: only an OK status succeeds, and any other status fails
 * with StatusThrowable.
 */
class LoginListener(private val subscriber: SingleEmitter<LoginResponse>) : (LoginResponse) -> Unit {
    override fun invoke(response: LoginResponse) {
        if (response.status == Status.OK) {
            subscriber.onSuccess(response)
        } else {
            subscriber.onError(StatusThrowable(response.status))
        }
    }
}
