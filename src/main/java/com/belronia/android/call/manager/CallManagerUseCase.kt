/*
 * Declares call-control operations on the current TwilioCall, most of which report their outcome
 * through callbacks rather than return values. Observers register a Listener through
 * BaseObservable. They then receive the Rx disposables and coroutine jobs the implementation
 * starts, along with each change of the current call.
 */
package com.belronia.android.call.manager

import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.data.CustomCallAction
import com.belronia.libs.recover.common.observable.BaseObservable
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.coroutines.Job

interface CallManagerUseCase : BaseObservable<CallManagerUseCase.Listener> {

    var twilioCall: TwilioCall?

    fun conference(action: CustomCallAction, onResult: (String?) -> Unit)

    fun conference(): Boolean

    fun screenCall(text: String, reason: String?, flag: Boolean, onComplete: (String?) -> Unit = {})

    fun hold(onResult: (Status) -> Unit)

    fun answer(text: String, onComplete: (String?) -> Unit)

    fun hangup(url: String?, language: String?, onComplete: (Status) -> Unit)

    /**
     * The callback defaults to a no-op, so callers may ignore the outcome.
     */
    fun hangup(onResult: (Status) -> Unit = {})

    fun hangupWithUrl(url: String, onResult: (Status) -> Unit)

    fun blockNumber(onComplete: (String?) -> Unit)

    fun connectCallHD(twilioCall: TwilioCall, language: String?, listener: () -> Unit)

    /**
     * OK, NOT_YET_READY and ENDPOINT_ERROR are singletons, compared by identity. Only ERROR
     * carries a message, and that message may be null.
     */
    sealed class Status {
        object OK : Status()
        object NOT_YET_READY : Status()
        data class ERROR(val message: String?) : Status()
        object ENDPOINT_ERROR : Status()
    }

    interface Listener {
        fun onDisposable(disposable: Disposable)
        fun onTwilioCallChanged(twilioCall: TwilioCall?)
        fun onJob(job: Job)
    }
}
