package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusThrowable

import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe

class GetStripSessionSubscribe<T : Any>(private val impl: ServiceUseCaseImpl, private val plan: String) : SingleOnSubscribe<T> {
    @Suppress("UNCHECKED_CAST")
    override fun subscribe(emitter: SingleEmitter<T>) {
        impl.processAction({  impl.endpointControl.getStripeSession(plan) }, { response ->
            if (response.status == Status.OK) {
                // A null result on OK emits an empty string instead, because a Single cannot emit
                // null. T must accept a String.
                emitter.onSuccess((response.result ?: "") as T)
            } else {
                // Any status other than OK becomes an error carrying that status.
                emitter.onError(StatusThrowable(response.status))
            }
        })
    }
}
