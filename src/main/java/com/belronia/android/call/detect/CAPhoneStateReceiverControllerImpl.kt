/*
 * Reacts to phone state broadcasts that carry an incoming number and compares them with the state
 * and number saved from the previous broadcast. When the state or number has changed, a ringing
 * call's number is normalized, looked up in contacts and reported to the server. It is then passed
 * through call screening and an asynchronous spam check, either of which can hang up, and only
 * then is the wheel shown. Any other changed state is reported, flags the device call log for an
 * update, cancels the call notification and hides the wheel. Twilio hold handling, the wheel and
 * screening idle or off-hook hooks and saving the current state and number then run for every
 * numbered broadcast, changed or not.
 */
package com.belronia.android.call.detect

import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

import com.belronia.android.call.detect.data.StateData
import com.belronia.android.call.twilio.stale.TwilioPhone
import com.belronia.android.call.ui.wheel.WheelControlUseCase
import com.belronia.android.common.contact.ContactAccess
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.common.support.SchedulerPlan
import com.belronia.android.device.dialer.DefaultDialerUseCase
import com.belronia.android.event.PhoneCallEvent
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.BelroNiaService
import com.belronia.android.server.endpoint.ServePhoneStateUseCase
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import org.greenrobot.eventbus.EventBus

class CAPhoneStateReceiverControllerImpl(
        private val context: Context,
        private val contactAccess: ContactAccess,
        private val events: EventsUseCase,
        private val preferenceUseCase: PreferenceUseCase,
        private val callScreeningHandler: CACallScreeningHandler,
        private val defaultDialerUseCase: DefaultDialerUseCase,
        private val twilioPhone: TwilioPhone,
        private val wheelControlUseCase: WheelControlUseCase,
        private val servePhoneStateUseCase: ServePhoneStateUseCase,
        private val schedulerPlan: SchedulerPlan,
) : CAPhoneStateReceiverController {

    // DISPOSABLES
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    private
    val disposables = RxDisposables()

    // HANDLERS
    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    override
    fun onReceive(intent: Intent?) {
        if (null == intent) {
            return
        }
        val callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        val incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        // Broadcasts without the incoming-number extra are ignored entirely, so they neither
        // trigger anything nor overwrite the stored previous state and number.
        if (null != incomingNumber) {
            trace("onCallStateChanged($callState, ${EventsUseCase.terse(incomingNumber)})")
            // The ringing flag is written on every numbered broadcast, repeats included, before
            // the change check.
            setRinging(TelephonyManager.EXTRA_STATE_RINGING == callState)
            // For example, a second RINGING broadcast for the same number leaves changed false,
            // which skips screening and the server report. RINGING followed by OFFHOOK for that
            // number counts as a change.
            val changed = callState != getPreviousCallState() || incomingNumber != getPreviousPhoneNumber()
            if (changed) {
                if (TelephonyManager.EXTRA_STATE_RINGING == callState) {
                    val isDefaultDialer = defaultDialerUseCase.isDefaultDialer
                    events.logEvent("call_ringing", "isDefaultDialer", isDefaultDialer)
                    // Normalize the number to international format before looking it up
                    val internationalNumber = Utils.getInternationalNumber(context, incomingNumber)
                    val contactDetails = contactAccess.queryContactDetails(internationalNumber)
                    // A number with no contact match is reported with an empty name.
                    val contactName = contactDetails?.name ?: ""
                    informServerOfPhoneState(StateData(internationalNumber, contactName, TelephonyManager.EXTRA_STATE_RINGING))
                    val terseNumber = EventsUseCase.terse(internationalNumber)
                    // screenCall returns its verdict directly, and any result other than HANGUP or
                    // PROCEED ends handling of this ring here.
                    val result = callScreeningHandler.screenCall(internationalNumber)
                    if (result == CACallScreeningHandler.Result.HANGUP) {
                        trace("Phone State Receiver SCREENER reject $terseNumber")
                        Utils.hangupCall(context)
                    } else if (result is CACallScreeningHandler.Result.PROCEED) {
                        // The spam verdict arrives through the callback, whose result parameter
                        // shadows the outer one. Only a PROCEED with show_wheel set shows the
                        // wheel.
                        callScreeningHandler.detectSpam(internationalNumber) { result ->
                            if (result == CACallScreeningHandler.Result.HANGUP) {
                                trace("Phone State Receiver SPAM reject $terseNumber")
                                Utils.hangupCall(context)
                            } else if (result is CACallScreeningHandler.Result.PROCEED) {
                                if (result.show_wheel) {
                                    wheelControlUseCase.showBelroNiaWheelIfNotShowing(internationalNumber)
                                } else {
                                    trace("WHEEL not showing because of false show_wheel")
                                }
                            }
                        }
                    }
                } else {
                    // Non-ringing changes skip screening. The server is told only when a state is
                    // present, and the wheel is hidden using the raw incoming number rather than
                    // the normalized one.
                    if (null != callState) {
                        informServerOfPhoneState(StateData(state = callState))
                    }
                    preferenceUseCase.setSharedPreference("device_call_log_needs_update", true)
                    BelroNiaService.cancelCallNotification(context)
                    wheelControlUseCase.wheelHide(incomingNumber)
                    if (TelephonyManager.EXTRA_STATE_IDLE == callState) {
                        // Only a change to IDLE announces the end of a call on the EventBus.
                        // OFFHOOK does not.
                        EventBus.getDefault().post(PhoneCallEvent(PhoneCallEvent.Type.END))
                    }
                }
            }
            // Runs for repeated broadcasts too, so the Twilio hold state follows the phone state
            // even when nothing is treated as changed.
            if (null != callState) {
                checkCurrentTwilioCall(callState)
            }
            if (TelephonyManager.EXTRA_STATE_IDLE == callState) {
                wheelControlUseCase.onIdle()
                callScreeningHandler.onIdle()
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK == callState) {
                wheelControlUseCase.onOffhook()
            }
            // Saved last so that the change check above still compared against the previous
            // broadcast. A null state is stored as it is.
            setPreviousCallState(callState)
            setPreviousPhoneNumber(incomingNumber)
        }
    }

    private
    fun getPreviousCallState(): String? {
        return preferenceUseCase.getSharedPreference("call_state_string", null)
    }

    private
    fun setPreviousCallState(state: String?) {
        preferenceUseCase.setSharedPreference("call_state_string", state)
    }

    private
    fun getPreviousPhoneNumber(): String? {
        return preferenceUseCase.getSharedPreference("call_number_string", null)
    }

    private
    fun setPreviousPhoneNumber(number: String?) {
        preferenceUseCase.setSharedPreference("call_number_string", number)
    }

    private
    fun setRinging(ringing: Boolean) {
        preferenceUseCase.setSharedPreference("call_is_ringing", ringing)
    }

    private
    fun informServerOfPhoneState(data: StateData) {
        // Both the success and error handlers are empty, so neither the server's answer nor a
        // failure affects call handling. The subscription is kept in disposables.
        disposables.add(
                servePhoneStateUseCase.declarePhoneStateRx(data)
                        .subscribeOn(schedulerPlan.subscribeWith)
                        .observeOn(schedulerPlan.observeWith)
                        .subscribe({ }) { })
    }

    private
    /**
     * Holds an active Twilio call when the phone rings and resumes it when the phone goes idle.
     * The isOnHold checks avoid re-sending the hold state a call already has. Any exception is
     * logged rather than escaping into onReceive, so a Twilio error does not stop the previous
     * state and number from being saved.
     */
    fun checkCurrentTwilioCall(callState: String) {
        try {
            if (TelephonyManager.EXTRA_STATE_RINGING == callState) {
                if (twilioPhone.hasActiveCalls()) {
                    //Place the existing Twilio call on hold.
                    val existingCall = twilioPhone.activeCall
                    if (existingCall != null && existingCall.isOnHold.not()) {
                        existingCall.hold(true)
                    }
                }
            }
            if (TelephonyManager.EXTRA_STATE_IDLE == callState) {
                if (twilioPhone.hasActiveCalls()) {
                    //Take the existing Twilio call off hold.
                    val existingCall = twilioPhone.activeCall
                    if (existingCall != null && existingCall.isOnHold) {
                        existingCall.hold(false)
                    }
                }
            }
        } catch (e: Exception) {
            events.logError("checkCurrentTwilioCall", e)
        }
    }

    private
    fun trace(message: String) {
        events.logTrace(message)
    }
}
