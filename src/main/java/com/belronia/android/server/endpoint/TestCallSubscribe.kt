package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status

import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe

internal class TestCallSubscribe(
    private val service: ServiceUseCaseImpl,
    private val number: String,
) : SingleOnSubscribe<Status> {
    /**
     * Each subscription issues a new test call; TestCallResponseHandler settles the emitter with
     * success or error.
     */
    override fun subscribe(emitter: SingleEmitter<Status>) {
        service.processAction(
            TestCallRequest(service, number),
            TestCallResponseHandler(emitter),
        )
    }
}
