/*
 * Turns a stats response into the outcome of an RxJava Single: an OK status emits the response's
 * stats, and any other status fails the Single.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.data.StatsGeneral
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatsGeneralResponse
import com.belronia.android.server.endpoint.data.StatusThrowable
import io.reactivex.rxjava3.core.SingleEmitter

internal class QueryStatsResult(
    private val subscriber: SingleEmitter<StatsGeneral>
) : (StatsGeneralResponse) -> Unit {
    override fun invoke(response: StatsGeneralResponse) {
        if (response.status == Status.OK) {
            // An OK response is expected to carry stats, which the non-null assertion requires.
            subscriber.onSuccess(response.stats!!)
        } else {
            // The error wraps the non-OK status it was built from.
            subscriber.onError(StatusThrowable(response.status))
        }
    }
}
