package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusThrowable

import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe

/**
 * Bridges the callback-based load into a Single: an OK status succeeds with the list, and any
 * other status fails.
 */
internal class LoadBlockedNumbersSubscribe(private val impl: ServiceUseCaseImpl) : SingleOnSubscribe<List<String>> {
    override fun subscribe(emitter: SingleEmitter<List<String>>) {
        impl.processAction({
            impl.endpointControl.loadBlockedNumbers()
        }) { response ->
            if (response.status == Status.OK) {
                emitter.onSuccess(response.list)
            } else {
                // The failing status is wrapped in StatusThrowable so subscribers can read it from
                // onError.
                emitter.onError(StatusThrowable(response.status))
            }
        }
    }
}
