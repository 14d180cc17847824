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

    fun screenCall(number: String, name: String, placedByPearl: Boolean, listener: (String?) -> Unit = {})

    fun hold(onResult: (Status) -> Unit)

    fun answer(number: String, onResult: (String?) -> Unit)

    fun hangup(callSid: String, number: String, onResult: (Status) -> Unit)

    fun hangup(onResult: (Status) -> Unit = {})

    fun hangupWithUrl(url: String, onResult: (Status) -> Unit)

    fun blockNumber(onResult: (String) -> Unit)

    fun connectCallHD(call: TwilioCall, phoneNumber: String, onConnected: () -> Unit)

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
