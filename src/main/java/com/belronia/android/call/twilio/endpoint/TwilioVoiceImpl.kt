/*
 * Registers and unregisters this device for incoming voice calls through the Voice SDK on the FCM
 * channel, and sets SDK log levels once at construction. Each request wraps the caller's listener
 * in an inner listener. That inner listener updates the shared state (initialized, the current
 * tokens and the pending timestamp) before it forwards the result. pendingRegistration is derived
 * from the timestamp set by register and cleared by the callbacks. Incoming call invites from
 * MessageListener are ignored.
 */
package com.belronia.android.call.twilio.endpoint

import android.content.Context
import com.belronia.android.common.GlobalUseCase
import com.belronia.android.party.fabric.FabricUseCase
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.LogLevel
import com.twilio.voice.LogModule
import com.twilio.voice.MessageListener
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.UnregistrationListener
import com.twilio.voice.Voice
import timber.log.Timber
import java.util.concurrent.TimeUnit

class TwilioVoiceImpl constructor(
    context: Context,
    private val fabricUseCase: FabricUseCase,
    globalUseCase: GlobalUseCase,
    remoteUseCase: FirebaseRemoteUseCase
): TwilioVoice, MessageListener {
    //region: Properties
    override var initialized: Boolean = false
    override var currentGcmToken: String? = null
    override var currentTwilioAccessToken: String? = null
    override val pendingRegistration: Boolean
        get() {
            // True only within 30,000 ms of the timestamp. For example, if register stamped time
            // t, a check at t+10,000 gives 10,000 < 30,000, so true; a check at t+31,000 gives
            // false. A timestamp of 0 always gives false.
            val currentTimestmap = System.currentTimeMillis()
            return (currentTimestmap - pendingRegistrationTime) < TIME_UNTIL_EXPIRED
        }

    /**
     * Set to 0 to mean nothing is pending. A failed registration does not reset it, so
     * pendingRegistration stays true until the 30 s window runs out.
     */
    var pendingRegistrationTime: Long = 0
    //endregion

    //region: INIT
    init {
        // On an emulator, every module the SDK logs through gets the most verbose level.
        if (globalUseCase.isEmulator) {
            Voice.setLogLevel(LogLevel.ALL)
            Voice.setModuleLogLevel(LogModule.CORE, LogLevel.ALL)
            Voice.setModuleLogLevel(LogModule.SIGNALING, LogLevel.ALL)
        }

        // Runs after the emulator block, so when both flags are set, the global, CORE and
        // SIGNALING levels end up at DEBUG rather than ALL.
        if (remoteUseCase.twilioDebug) {
            Voice.setLogLevel(LogLevel.DEBUG)
            Voice.setModuleLogLevel(LogModule.SIGNALING, LogLevel.DEBUG)
            Voice.setModuleLogLevel(LogModule.WEBRTC, LogLevel.DEBUG)
            Voice.setModuleLogLevel(LogModule.CORE, LogLevel.DEBUG)
            Voice.setModuleLogLevel(LogModule.PLATFORM, LogLevel.DEBUG)
        }
    }
    //endregion

    //region: Methods
    override fun register(accessToken: String, gcmToken: String, listener: TwilioVoice.RegisterListener) {
        // Stamped before the SDK call, so pendingRegistration reads true right away, even before
        // any callback.
        pendingRegistrationTime = System.currentTimeMillis()
        // The access token is masked in the log, while the push token is logged in full.
        Timber.d("Voice.register(ACCESS=<hidden>, GCM=$gcmToken)")
        Voice.register(
            accessToken,
            Voice.RegistrationChannel.FCM,
            gcmToken,
            TwilioRegistrationListener(listener)
        )
    }

    override fun unregister(
        accessToken: String,
        gcmToken: String,
        listener: TwilioVoice.RegisterListener
    ) {
        Timber.d("Voice.unregister(ACCESS=<hidden>, GCM=$gcmToken)")
        // Cleared before the request, so pendingRegistration is false while unregistration is in
        // flight.
        pendingRegistrationTime = 0
        Voice.unregister(
            accessToken, Voice.RegistrationChannel.FCM, gcmToken,
            TwilioUnregistrationListener(listener)
        )
    }

    /**
     * Call invites and cancellations are ignored here.
     */
    override fun onCallInvite(callInvite: CallInvite) = Unit

    override fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, callException: CallException?) = Unit
    //endregion

    //region: Inner classes
    private inner class TwilioUnregistrationListener(
        private val listener: TwilioVoice.RegisterListener
    ): UnregistrationListener {
        /**
         * Even a failed unregistration marks the endpoint uninitialized and not pending, but it
         * keeps the stored tokens.
         */
        override fun onError(exception: RegistrationException, accessToken: String, gcmToken: String) {
            Timber.e("Voice.unregister: ${exception.message}")
            initialized = false
            pendingRegistrationTime = 0
            listener.onError(exception)
        }

        /**
         * On success, all registration state goes back to its constructed values before the caller
         * is notified.
         */
        override fun onUnregistered(accessToken: String, gcmToken: String) {
            Timber.d("Voice.unregister: SUCCESS")
            initialized = false
            pendingRegistrationTime = 0
            currentGcmToken = null
            currentTwilioAccessToken = null
            listener.onSuccess(accessToken, gcmToken)
            Timber.w("TwilioVoice onUnregistered(<hidden>, $gcmToken)")
        }
    }

    private inner class TwilioRegistrationListener(
        private val listener: TwilioVoice.RegisterListener
    ): RegistrationListener {
        override fun onRegistered(accessToken: String, gcmToken: String) {
            Timber.d("Voice.register: SUCCESS")
            // setTwilioOnline(true) is sent only on the first success after construction or after
            // an unregister callback. Repeated registrations skip it.
            if (!initialized) {
                fabricUseCase.setTwilioOnline(true)
                initialized = true
            }

            currentGcmToken = gcmToken
            currentTwilioAccessToken = accessToken
            pendingRegistrationTime = 0
            listener.onSuccess(accessToken, gcmToken)
        }

        /**
         * A failed registration leaves initialized, the stored tokens and the pending timestamp
         * unchanged.
         */
        override fun onError(exception: RegistrationException, accessToken: String, gcmToken: String) {
            Timber.e("Voice.register: FAIL: ${exception.message}")
            listener.onError(exception)
        }
    }
    //endregion

    //region: Statics
    companion object {
        /**
         * 30 seconds expressed as 30,000 milliseconds.
         */
        private val TIME_UNTIL_EXPIRED = TimeUnit.SECONDS.toMillis(30).toInt()
    }
    //endregion
}
