/*
 * Turns the system's call details into a HANGUP or PROCEED answer for the screening service. It
 * extracts a number and asks the handler's screenCall for a verdict. On PROCEED it also starts the
 * asynchronous spam check, which may later show the wheel or hang up a call that was already let
 * through. Any exception, a missing number or an ALREADY_SCREENING result lets the call proceed.
 */
package com.belronia.android.call.detect

import android.content.Context
import android.telecom.Call
import android.telecom.TelecomManager
import com.belronia.android.call.ui.wheel.WheelControlUseCase
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.utils.Utils
import timber.log.Timber

class CACallScreeningServiceController(
    private val context : Context,
    private val events: EventsUseCase,
    private val callScreeningHandler : CACallScreeningHandler,
    private val wheelControlUseCase: WheelControlUseCase
) {
    enum class Result {
        // Reject call
        HANGUP,
        // Let the call through
        PROCEED
    }

    /**
     * Extras keys tried in order when the call has no handle; the first non-empty string wins.
     */
    private val KEYS = arrayListOf(TelecomManager.EXTRA_CALL_BACK_NUMBER, "oi")

    fun onScreenCall(callDetails: Call.Details): Result {
        events.logEvent("call_screening_service")

        try {
            val phoneNumber = extractPhoneNumber(callDetails)

            if (phoneNumber != null) {
                val screenCallResult = callScreeningHandler.screenCall(phoneNumber)
                // Any PROCEED is accepted whatever its show_wheel value; whether the wheel appears
                // is decided by the spam result instead.
                if (screenCallResult is CACallScreeningHandler.Result.PROCEED)  {
                    detectSpam(phoneNumber)

                    // Continue to show popup/wheel &etc
                    return Result.PROCEED
                }

                if (screenCallResult == CACallScreeningHandler.Result.HANGUP) {
                    // A rejected call never rings, so no idle broadcast clears the screened number.
                    callScreeningHandler.onIdle()
                    events.logEvent(
                        "call_screening_service_rejected",
                        "number", EventsUseCase.terse(phoneNumber)
                    )

                    return Result.HANGUP
                }

            } else {
                // Allowed
                return Result.PROCEED
            }

        } catch (e: Exception) {
            Timber.w(e, "Error handling call")
            return Result.PROCEED
        }

        // Reached only when screenCall returns ALREADY_SCREENING.
        return Result.PROCEED
    }

    /**
     * The spam verdict may arrive after onScreenCall has answered PROCEED, so a spam call is ended
     * afterwards through Utils.hangupCall rather than through the screening response.
     */
    private fun detectSpam(phoneNumber: String) {
        callScreeningHandler.detectSpam(phoneNumber) { result ->
            if (result is CACallScreeningHandler.Result.PROCEED)  {
                if (result.show_wheel) {
                    wheelControlUseCase.showBelroNiaWheelIfNotShowing(phoneNumber)
                } else {
                    events.logTrace("detectSpam() result did not indicate to show wheel")
                }
            } else if (result == CACallScreeningHandler.Result.HANGUP) {
                events.logTrace("Call Screener SPAM reject $phoneNumber")
                Utils.hangupCall(context)
            }
        }
    }

    private fun extractPhoneNumber(callDetails: Call.Details) : String? {
        if (callDetails.handle == null) {
            // Without a handle, fall back to the number in the call extras
            for (key in KEYS) {
                val fromKey = callDetails.extras?.getString(key)
                if (fromKey != null && fromKey.isNotEmpty()) {
                    // Handle as string
                    return fromKey
                }

            }
            return null
        } else {
            // For a tel: handle, the scheme-specific part is the number itself.
            return callDetails.handle.schemeSpecificPart
        }
    }
}
