package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status

import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe

internal class UnblockNumbersSubscribe(
    private val service: ServiceUseCaseImpl,
    private val numbers: List<@JvmSuppressWildcards String>,
) : SingleOnSubscribe<Status> {

    /**
     * Each subscription sends the whole list in one request; resubscribing repeats the unblock.
     */
    override fun subscribe(emitter: SingleEmitter<Status>) {
        service.processAction(
            UnblockNumbersRequest(
                service = service,
                numbers = numbers,
            ),
            UnblockNumbersResponseHandler(emitter)
        )
    }
}
