/*
 * Decides whether the incoming-call wheel overlay may appear, and starts or stops
 * WheelDisplayService to show or hide it. A shared preference flag marks an overlay as showing,
 * and showBelroNiaWheelIfNotShowing sets it. It then runs a chain of checks that may deflect
 * instead of showing: active calls, the incoming screen setting, overlay permission, then a
 * number-verification callback. onIdle, onOffhook and touch events while not ringing hide the
 * wheel and clear the flag. The instance registers itself on the default EventBus when
 * constructed.
 */
package com.belronia.android.call.ui.wheel

import android.content.Context
import android.provider.Settings

import com.belronia.android.call.twilio.stale.TwilioPhone
import com.belronia.android.call.ui.bubble.BubblesUseCase
import com.belronia.android.common.VerifyLoginUseCase
import com.belronia.android.device.DisplayControl
import com.belronia.android.event.WheelTouchEvent
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.data.Feature
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.VerifyNumberUseCase
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.server.notification.NotificationUseCase
import com.belronia.android.storage.pref.PrefHelper
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

class WheelControlUseCaseImpl constructor(

    private val context: Context,
    private val preferenceUseCase: PreferenceUseCase,
    private val prefHelper: PrefHelper,
    private val events: EventsUseCase,
    private val featureUseCase: FeatureUseCase,
    private val bubblesUseCase: BubblesUseCase,
    private val twilioPhone: TwilioPhone,
    private val notificationUseCase: NotificationUseCase,
    private val verifyNumberUseCase: VerifyNumberUseCase,
    private val verifyLoginUseCase: VerifyLoginUseCase,
    private val serviceUseCase: ServiceUseCase

) : WheelControlUseCase {

    private val displayControl: DisplayControl = DisplayControl(context)

    init {
        EventBus.getDefault().register(this)
        setShowingWheel(false)
    }

    private fun directCall(show: Boolean, phoneNumber: String?) {
        WheelDisplayService.handlePopup(context, show, phoneNumber)
    }

    private val canShowWheel: Boolean
        get() = if (bubblesUseCase.isLive) {
            this.isNonIntrusive
        } else {
            !this.isShowingWheel
        }

    private val isNonIntrusive: Boolean
        get() = displayControl.isNonIntrusive()

    private val isRinging: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference("call_is_ringing")

    private val isShowingWheel: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference("is_showing_overlay")

    private fun setShowingWheel(isShowing: Boolean) {
        preferenceUseCase.setSharedPreference("is_showing_overlay", isShowing)
    }

    private fun showBelroNiaWheel(phoneNumber: String?) {
        showBelroNiaWheel2(phoneNumber = phoneNumber)
    }

    private fun showBelroNiaWheel2(phoneNumber: String?) {
        val shouldHaveBubble = bubblesUseCase.isLive
        val activeCalls = twilioPhone.hasActiveCalls()
        val enabledIncomingCallScreen = preferenceUseCase.getBooleanSharedPreference(
            "enable_incoming_call_screen",
            true
        )
        // Deflects when there are active calls with no bubble, or when the incoming call screen
        // setting (default true) is off. In that case a greeting call action keyed by the current
        // time is sent instead, and its response is only logged.
        if ((shouldHaveBubble.not() && activeCalls) || enabledIncomingCallScreen.not()) {
            trace("WHEEL deflect shouldHaveBubble=$shouldHaveBubble activeCalls=$activeCalls enabled=$enabledIncomingCallScreen")
            serviceUseCase.setCallAction(
                System.currentTimeMillis().toString(),
                "greeting",
                null,
                featureUseCase.isLive(Feature.AUDIO_STREAM)
            ) { response ->
                Timber.e(response.toString())
            }
            return
        }

        // Without overlay permission the user gets the setup notification and nothing is shown.
        if (!Settings.canDrawOverlays(context)) {
            trace("WHEEL deflect cannot draw overlays")
            notificationUseCase.showSetupBelroNiaNotification()
            return
        }

        verifyLoginUseCase.renewLoginCredentialsIfNeeded()

        events.logEvent("incoming_call_overlay")

        // Check number verification
        verifyNumberUseCase.confirmHasVerifiedNumber { numberStatus ->

            if (!numberStatus.hasVerified) {
                // Not verified - deflect
                trace("WHEEL deflect number not verified: ${numberStatus.status.toMessage()}")
                // An unverified number only prompts setup when the status itself is ok.
                if (numberStatus.isOk()) {
                    notificationUseCase.showSetupBelroNiaNotification()
                }
            } else if (!prefHelper.isCallForwardingEnabled) {
                // Forwarding not enabled - deflect
                val forwardingCall = preferenceUseCase.getBooleanSharedPreference("call_forwarded", false)
                val forwardingTest = preferenceUseCase.getBooleanSharedPreference("call_forwarding_test", false)
                trace("WHEEL deflect call forwarding not enabled $forwardingCall $forwardingTest")
                notificationUseCase.showSetupBelroNiaNotification()
            } else {
                // Show the wheel
                trace("WHEEL show initiated, screenOn=${displayControl.isScreenOn()}, non-intrusive=${displayControl.isNonIntrusive()}, feature=${featureUseCase.isLive(Feature.MESSAGE_BUBBLE)}")
                // Reached only when the number is verified and call forwarding is enabled.
                wheelShow(phoneNumber = phoneNumber)
            }

        }
    }

    private fun trace(msg: String) {
        // Each trace goes to both the events log and Timber debug output.
        events.logTrace(msg)
        Timber.d(msg)
    }

    private fun wheelShow(phoneNumber: String?) {
        // Records the current non-intrusive state in bubblesUseCase before the service is asked to
        // show the popup.
        bubblesUseCase.setWasNonIntrusive(displayControl.isNonIntrusive())
        directCall(true, phoneNumber)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WheelTouchEvent) {
        // A wheel touch while the call is not ringing is handled as going off hook.
        if (isRinging.not()) onOffhook()
    }

    override fun onIdle() {
        // Hides only if the flag says an overlay is showing, but always clears the flag.
        if (isShowingWheel) wheelHide(null)
        setShowingWheel(isShowing = false)
    }

    override fun onOffhook() {
        if (isShowingWheel) wheelHide(null)
        setShowingWheel(isShowing = false)
    }

    override fun showBelroNiaWheelIfNotShowing(incomingPhoneNumber: String?): Boolean {
        return if (canShowWheel) {
            // There is no overlay currently showing, use this one
            this.setShowingWheel(true)
            showBelroNiaWheel(incomingPhoneNumber)
            true
        } else {
            // There is already an overlay, don't present a second one
            trace("WHEEL already shown")
            false
        }
    }

    override fun wheelHide(number: String?) {
        // A null number is logged as an empty string and sent as null in the hide intent.
        this.trace("WHEEL hide ${EventsUseCase.terse(number ?: "")}")
        directCall(false, number)
    }

}
