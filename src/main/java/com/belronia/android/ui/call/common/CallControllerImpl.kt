/*
 * Base for call controllers: it takes both use cases from the bound component root and exposes the
 * current call as a property stored in the call manager, so controllers sharing one manager see
 * the same call.
 */
package com.belronia.android.ui.call.common

import com.belronia.android.call.manager.CallManagerUseCase
import com.belronia.android.call.twilio.CallDetailsUseCase
import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.di.BoundComponentRoot

open class CallControllerImpl(
    boundComponentRoot: BoundComponentRoot
) {
    protected val callDetailsUseCase: CallDetailsUseCase = boundComponentRoot.callDetailsUseCase
    val callManagerUseCase: CallManagerUseCase = boundComponentRoot.callManagerUseCase

    /**
     * Only writes are synchronized, and they lock this controller instance; reads go straight to
     * the manager without a lock.
     */
    @set:Synchronized
    protected var twilioCall: TwilioCall?
        get() = callManagerUseCase.twilioCall
        set(value) {
            callManagerUseCase.twilioCall = value
        }
}
