package com.belronia.android.server.endpoint

import com.belronia.android.data.NumberItem
import com.belronia.android.server.endpoint.data.Status

import kotlinx.coroutines.CoroutineScope

/**
 * Status goes with the list, so callers should check the status before using the list.
 */
internal class GetVerifiedNumbersRoutine(
    private val impl: ServiceUseCaseImpl,
    private val listener: (status: Status, list: List<NumberItem>) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        impl.processAction(ServiceUseCaseImplGetVerifiedNumbersAction(impl), { response ->
            listener(response.status, response.list)
        })
    }
}
