/*
 * Starts a stats query when an RxJava Single is subscribed, holding the service implementation and
 * range that the call object reads.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.data.StatsGeneral
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe

internal class QueryStatsSubscribe(
    val impl: ServiceUseCaseImpl,
    val range: ServiceUseCase.StatsRange
) : SingleOnSubscribe<StatsGeneral> {
    override fun subscribe(emitter: SingleEmitter<StatsGeneral>) {
        // The call gets this object to read impl and range, and the result gets the emitter to
        // finish the Single.
        impl.processAction(QueryStatsCall(this), QueryStatsResult(emitter))
    }
}
