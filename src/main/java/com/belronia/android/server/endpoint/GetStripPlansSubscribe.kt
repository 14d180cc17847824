package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusThrowable

import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe

class GetStripPlansSubscribe<T : Any>(private val impl: ServiceUseCaseImpl) : SingleOnSubscribe<T> {
    @Suppress("UNCHECKED_CAST")
    override fun subscribe(emitter: SingleEmitter<T>) {
        impl.processAction({  impl.endpointControl.getStripePlans() }, { response ->
            if (response.status == Status.OK) {
                // Unchecked cast: T is erased, so a wrong T fails later where subscribers use the
                // value, not here.
                emitter.onSuccess(response.list as T)
            } else {
                // Any status other than OK becomes an error carrying that status.
                emitter.onError(StatusThrowable(response.status))
            }
        })
    }
}
