/*
 * Receives incoming calls from the system call screening framework and answers each one with a
 * response built from the controller's verdict. The controller is resolved lazily from the
 * application's component root on first use, so the application context must be a
 * BelroNiaApplication. HANGUP disallows and rejects the call and suppresses its call log entry and
 * notification, while PROCEED answers with the builder's default settings.
 */
package com.belronia.android.call.detect

import android.telecom.Call
import android.telecom.CallScreeningService
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.di.ComponentRoot
import timber.log.Timber

class CACallScreeningService : CallScreeningService() {
    private val componentRoot : ComponentRoot
        by lazy { (applicationContext as BelroNiaApplication).componentRoot }

    private val controller : CACallScreeningServiceController
        by lazy { componentRoot.getCallScreeningController() }

    override fun onScreenCall(callDetails: Call.Details) {
        val builder = CallResponse.Builder()

        Timber.d("onScreenCall($callDetails)")

        val result = controller.onScreenCall(callDetails)
        when (result) {
            CACallScreeningServiceController.Result.HANGUP ->
                respondToCall(
                    callDetails, builder
                        .setDisallowCall(true)
                        .setRejectCall(true)
                        .setSkipCallLog(true)
                        .setSkipNotification(true)
                        .build()
                )

            CACallScreeningServiceController.Result.PROCEED ->
                respondToCall(callDetails, builder.build())
        }
    }

}
