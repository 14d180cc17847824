/*
 * Defers call screening until subscription, keeping the parameters the call object reads and
 * routing the outcome through processAction to the emitter.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe

internal class ScreenCallSubscribe(
    val impl: ServiceUseCaseImpl,
    val callSid: String,
    val conferenceName: String,
    val text: String,
    val lang: String?
) : SingleOnSubscribe<Status> {
    override fun subscribe(emitter: SingleEmitter<Status>) {
        impl.processAction(ScreenCallCall(this), ScreenCallResult(emitter))
    }
}
