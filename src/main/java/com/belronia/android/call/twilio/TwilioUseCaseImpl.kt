/*
 * Keeps the device registered with Twilio Voice, using a capability token fetched from the server
 * and the stored GCM token. Token fetches run in a coroutine guarded by an atomic flag, and the
 * synchronized fetch backs off after failed attempts. Registration compares both tokens with the
 * ones twilioVoice already holds, so it does not register the same pair twice. A successful
 * registration schedules a token check about twelve hours later on a single-thread executor shared
 * through the companion object. When the GCM token changes, the code unregisters with the old
 * token and then registers again.
 */
package com.belronia.android.call.twilio

import android.content.Context
import android.content.Intent
import android.os.DeadObjectException
import com.belronia.android.call.twilio.endpoint.TwilioVoice
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.AlarmUseCase
import com.belronia.android.server.BelroNiaService
import com.belronia.android.server.endpoint.EndpointControl
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.server.endpoint.data.TokenResponse
import com.belronia.android.server.endpoint.data.TwilioToken
import com.belronia.android.storage.pref.PrefHelper
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.twilio.voice.RegistrationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

class TwilioUseCaseImpl(
    private val context: Context,
    private val twilioVoice: TwilioVoice,
    private val prefHelper: PrefHelper,
    private val preferenceUseCase: PreferenceUseCase,
    private val alarmUseCase: AlarmUseCase,
    private val serviceUseCase: ServiceUseCase,
    private val endpointControl: EndpointControl,
    private val events: EventsUseCase
) : TwilioUseCase {

    /**
     * Counts fetch attempts since the last response that was ok and carried a token. Together with
     * lastTwilioCheck it sets the wait in createToken2.
     */
    var tokenRetry: Int = 0
    var lastTwilioCheck: Long = 0
    /**
     * Holds the last server response, even a failed one. capabilityToken and capabilityTokenValid
     * both read through it.
     */
    var token: TokenResponse? = null

    /**
     * Lets only one createToken coroutine run the fetch at a time. A launch that finds the flag
     * already set does nothing.
     */
    private val working: AtomicBoolean = AtomicBoolean(false)

    /**
     * Returns without fetching if there is no account, no network or no account token. For
     * example, after three failed attempts tokenRetry is 3, so calls within min(3, 5) × 60000 =
     * 180000 ms of lastTwilioCheck return early. From the fifth retry on, the wait stays at 300000
     * ms. The counter goes up before the request, so only an ok response with a token resets it.
     */
    @Synchronized
    private fun createToken2() {
        Timber.tag(TAG).i("Getting twilio token")
        if (!prefHelper.hasAccount) return
        if(!Utils.isNetworkAvailable(context)) return
        if (prefHelper.accountToken != null) {
            val now = System.currentTimeMillis()
            // After failed attempts, wait one minute per retry (at most five) before asking again
            if(tokenRetry > 0) {
                if(now - lastTwilioCheck < min(tokenRetry, 5) * 60000) {
                    Timber.tag(TAG).i("Waiting for token time - %s", now - lastTwilioCheck)
                    return
                }
            }
            lastTwilioCheck = now
            tokenRetry++
            serviceUseCase.getTwilioToken {
                token = it
                if (it.isOk && it.token != null) {
                    tokenRetry = 0
                    lastTwilioCheck = 0
                }
            }
        }
    }

    /**
     * True only if the response, the token and its expiry all exist and the expiry is later than
     * now. Any missing piece counts as invalid.
     */
    private val capabilityTokenValid: Boolean
        get() = token?.token?.expires?.let { it - System.currentTimeMillis() > 0 } ?: false

    private fun handleError(event: String, e: RegistrationException) {
        events.logEvent(event, "error", e.message)
    }

    /**
     * Does nothing unless the show_notification preference is true. Any throwable is logged, and
     * if its cause is a DeadObjectException the registration is torn down through disconnect.
     */
    private fun updateNotification() {
        try {
            if(preferenceUseCase.getBooleanSharedPreference("show_notification", false)) {
                val intent = BelroNiaService.getIntentNotification(context)
                alarmUseCase.notifyIn(intent, 100, 1)
                context.startService(intent)
            }
        } catch (t: Throwable) {
            events.logError("Twilio Service Error", t)
            if(t.cause is DeadObjectException) {
                disconnect()
            }
        }
    }

    /**
     * Only asks for registration; it does not fetch a token.
     */
    override fun checkInitialized() {
        if (!twilioVoice.initialized) {
            requestRegister()
        }
    }

    /**
     * If not initialized, registration is requested only when a non-empty account_token preference
     * is stored. If initialized, a missing or expired token starts a new fetch.
     */
    override fun checkToken() {
        Timber.v("Checking twilio token")
        if (!twilioVoice.initialized) {
            preferenceUseCase.getSharedPreference("account_token")?.let {
                if(it.isNotEmpty()) {
                    requestRegister()
                }
            }
        } else if (needsNewToken) {
            createToken()
        }
    }

    /**
     * Clears the initialized flag and the cached token before fetching, so needsNewToken is true
     * from this point. Registration is requested only if a valid token is already present when
     * createToken2 returns. Exceptions are logged, and finally always releases the flag.
     */
    fun createToken() {
        GlobalScope.launch {
            if (working.compareAndSet(false, true)) {
                try {
                    twilioVoice.initialized = false
                    token = null
                    createToken2()
                    if (capabilityTokenValid) {
                        requestRegister()
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                } finally {
                    working.set(false)
                }
            }
        }
    }

    /**
     * Unregisters only when both the GCM token and the capability token are present; otherwise it
     * just logs the event.
     */
    override fun disconnect() {
        events.logEvent("twilio_disconnect")
        val gcmToken = prefHelper.gcmToken
        val capabilityToken = this.capabilityToken
        if (gcmToken != null && capabilityToken != null) {
            try {
                twilioVoice.unregister(capabilityToken, gcmToken, object :
                    TwilioVoice.RegisterListener {
                    override fun onError(ex: RegistrationException) {
                        handleError("twilio_disconnect_error", ex)
                    }

                    override fun onSuccess(accessToken: String, gcmToken: String) {
                        updateNotification()
                    }
                })
            } catch (t: Throwable) {
                events.logError("Twilio disconnect", t)
            }
        }
    }

    /**
     * The raw token string from the last response. It can be non-null even after it has expired.
     */
    val capabilityToken: String?
        get() = token?.token?.token

    override val needsNewToken: Boolean
        get() = !capabilityTokenValid


    /**
     * Without an account nothing happens. With a missing or expired token this call only starts a
     * fetch, so a later call is needed to actually register.
     */
    override fun register() {
        if (!prefHelper.hasAccount) {
            return
        }

        if (needsNewToken) {
            createToken()
        } else {
            val capabilityToken = this.capabilityToken
            if (capabilityToken == null) {
                Timber.e("init: no twilio token")
                return
            }

            val gcmToken: String = prefHelper.gcmToken ?: kotlin.run {
                Timber.e("init: no gcm token")
                return
            }

            // Skip when Twilio already holds exactly this pair of tokens, so repeated calls do not
            // register again.
            val skipRegistration = (twilioVoice.initialized
                    && gcmToken == twilioVoice.currentGcmToken
                    && capabilityToken == twilioVoice.currentTwilioAccessToken)

            if (skipRegistration) {
                Timber.i("register: tokens are the same, skipping registration")
                return
            }
            // Avoids starting a second registration while one is still in flight.
            if (twilioVoice.pendingRegistration) {
                Timber.i("registration already pending -- ignored fresh call")
                return
            }
            twilioVoice.register(
                capabilityToken,
                gcmToken,
                object : TwilioVoice.RegisterListener {
                    override fun onError(ex: RegistrationException) {
                        handleError("twilio_register_error", ex)
                    }

                    override fun onSuccess(accessToken: String, gcmToken: String) {
                        scheduleTokenCheck()
                        updateNotification()
                    }
                })
        }
    }

    /**
     * Passes a register intent to alarmUseCase with REQUEST_REGISTER_DELAY instead of calling
     * register directly.
     */
    fun requestRegister() {
        val intent = BelroNiaService.getIntentRegister(context)
        alarmUseCase.notifyIn(intent, REQUEST_REGISTER_DELAY, 1)
    }

    /**
     * checkToken runs on the shared single-thread executor once TOKEN_CHECK milliseconds have
     * passed.
     */
    fun scheduleTokenCheck() {
        execService.schedule(Runnable {
            checkToken()
        }, TOKEN_CHECK, TimeUnit.MILLISECONDS)
    }

    override fun updateToken(newGcmToken: String) {
        val capabilityToken = this.capabilityToken
        val oldGcmToken = twilioVoice.currentGcmToken
        try {
            // The unregister uses the old GCM token; both callbacks register again, so a failed
            // unregister still leads to a fresh registration.
            if (newGcmToken.isNotEmpty() && (newGcmToken != oldGcmToken) && !capabilityToken.isNullOrEmpty() && !oldGcmToken.isNullOrEmpty()) {
                twilioVoice.unregister(capabilityToken, oldGcmToken, object : TwilioVoice.RegisterListener {
                    override fun onError(ex: RegistrationException) {
                        handleError("twilio_update_token_error", ex)
                        register()
                    }

                    override fun onSuccess(accessToken: String, gcmToken: String) {
                        events.logEvent("twilio_update_token")
                        register()
                    }
                })
            } else {
                // Covers the cases where the new token is empty or unchanged, or where either old
                // token is missing. Clearing initialized makes checkInitialized and checkToken
                // request registration again.
                twilioVoice.initialized = false
                requestRegister()
            }
        } catch (t: Throwable) {
            events.logError("Twilio.updateToken", t)
        }
    }

    companion object {
        private val TAG = TwilioUseCaseImpl::class.simpleName
        private val REQUEST_REGISTER_DELAY = TimeUnit.MILLISECONDS.toMillis(100).toInt()
        /**
         * Twelve hours (43,200,000 ms) plus 30,000 ms gives 43,230,000 ms.
         */
        private val TOKEN_CHECK =
            TimeUnit.HOURS.toMillis(12) + TimeUnit.SECONDS.toMillis(30)

        /**
         * Lives in the companion object, so every instance shares this one thread, and scheduled
         * checks run one after another.
         */
        private val execService : ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    }

}
