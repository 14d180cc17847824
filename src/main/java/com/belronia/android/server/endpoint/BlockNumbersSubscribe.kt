package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusResponse
import com.belronia.android.server.endpoint.data.StatusThrowable

import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe

class BlockNumbersSubscribe(
    private val service: ServiceUseCaseImpl,
    private val numbers: List<String>
) : SingleOnSubscribe<Status> {

    override fun subscribe(emitter: SingleEmitter<Status>) {
        service.processAction(
            { service.blockNumbers2(numbers) },
            { response: StatusResponse ->
                val status = response.status
                // Only Status.OK completes the Single with a value. Any other status becomes a
                // StatusThrowable error that carries that status.
                if (status == Status.OK) {
                    emitter.onSuccess(status)
                } else {
                    emitter.onError(StatusThrowable(status))
                }
            }
        )
    }
}
