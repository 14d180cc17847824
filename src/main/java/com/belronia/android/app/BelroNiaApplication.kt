/*
 * Sets up process-wide state at app start: a lazily built dependency root, an RxJava fallback
 * error handler, Firebase, analytics, billing, the saved session, a battery receiver and the call
 * listener. onCreate reaches all of it through componentRoot, whose use cases onLowMemory also
 * clears, and onTrimMemory forwards to onLowMemory.
 */
package com.belronia.android.app

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.belronia.android.BatteryLifeBroadcastReceiver
import com.belronia.android.call.detect.CAPhoneStateListener
import com.belronia.android.common.anim.AnimationUtils
import com.belronia.android.di.ComponentRoot
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.storage.db.sql.BelroNiaSQLLiteOpenHelper
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.app.LibRecoverApplication
import com.belronia.libs.recover.party.firebase.FirebaseInstanceUseCase
import com.google.android.play.core.splitcompat.SplitCompat
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import timber.log.Timber

class BelroNiaApplication : LibRecoverApplication() {

    companion object {
        val TAG = BelroNiaApplication::class.java.simpleName
        @JvmStatic
        fun getInstance(c: Context): BelroNiaApplication = c.applicationContext as BelroNiaApplication
    }

    /**
     * Built on first access, not at construction; every use case in onCreate and onLowMemory comes
     * from this one instance.
     */
    val componentRoot: ComponentRoot by lazy {
        ComponentRoot(this, componentRootRecover) }

    /**
     * Set only inside onCreate from the component root; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sqlLiteOpenHelper: BelroNiaSQLLiteOpenHelper
        private set

    private fun initServiceValues() {
        val manager = (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
        // A missing ActivityManager service also turns animations off, so the flag is true only
        // when the service exists and reports a normal-RAM device.
        AnimationUtils.ENABLED = manager != null && !manager.isLowRamDevice
    }

    private fun initSession() {
        val sess = componentRoot.preferenceUseCase.getSharedPreference("application_session_details")
        if (sess != null && sess.isNotEmpty()) {
            try {
                BelroNiaClient.CURRENT_SESSION = JSONTokener(sess).nextValue() as JSONObject
            } catch (setSess: JSONException) {
                // Malformed JSON is logged and reported, and startup continues without a restored
                // session.
                Timber.e(setSess, "Error loading session")
                events.logError("session_error", setSess)
            }
        }
    }

    private fun setUncaughtRxErrorCatching() {
        RxJavaPlugins.setErrorHandler { e: Throwable ->

            val current: Thread = Thread.currentThread()
            val errorHandler = current.uncaughtExceptionHandler
            // The cause is unwrapped only for the IOException and InterruptedException checks,
            // which drop those errors silently; later checks test the exception as received.
            val cause = if (e is UndeliverableException) e.cause else e
            if (cause is IOException) {
                return@setErrorHandler
            }

            if (cause is InterruptedException) {
                return@setErrorHandler
            }

            // These errors go to the thread's uncaught-exception handler, which normally ends the
            // app; with no handler set they fall through to the warning log.
            if (errorHandler != null && (e is NullPointerException || e is IllegalArgumentException)) {
                errorHandler.uncaughtException(Thread.currentThread(), e)
                return@setErrorHandler
            }

            if (errorHandler != null && e is IllegalStateException) {
                errorHandler.uncaughtException(Thread.currentThread(), e)
                return@setErrorHandler
            }

            // Anything not matched above is only logged, so the Rx error is swallowed rather than
            // crashing.
            Timber.tag(BelroNiaApplication.TAG).w(e, "Undeliverable exception received, not sure what to do")
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs after super so the base context exists, letting code and resources from on-demand
        // feature splits load in this process.
        SplitCompat.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        Utils.init(this)

        setUncaughtRxErrorCatching()

        componentRoot.apply {
            firebaseStoreUseCase.init()
            firebaseInstanceUseCase.init(object : FirebaseInstanceUseCase.Listener {
                override fun onComplete(token: String) {
                    firebaseMessageUseCase.updateToken(token)
                }

                override fun onError() {
                    Timber.e("Fatal: could not initialize firebase!")
                    // The remote-config defaults still apply, so no licence check falls back to off.
                    remoteUseCase.subscribe()
                }
            })
            this@BelroNiaApplication.sqlLiteOpenHelper = sqlLiteOpenHelper

            appsFlyerUseCase.init()
            amplitudeUseCase.init()

            initServiceValues() // animations are disabled on low-RAM devices
            operatorUseCase.initValues {
                operatorUseCase.clearCallForwardingPrefs()
            }
            getFabricUseCase().init()
            BelroNiaClient.setContext(this@BelroNiaApplication) // set application context for the call assistant api client
            initSession() // set session
            Timber.i("Call Assistant Application starting..")
            feedbackUseCase.initializeIfNeeded()
            billingUseCase.init()
            darkModeUseCase.darkModeOverrideApplyIfActivated()
            // A failure registering the receiver skips the call listener install, but is logged
            // and does not stop startup.
            try {
                val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                registerReceiver(BatteryLifeBroadcastReceiver(), iFilter)
                listenCallsIfNeeded() // install the call listener
            } catch (startService: Exception) {
                events.logError("Application Start Error", startService)
            }
            Timber.d("ACCOUNT ID=%s", Utils.getAccountId(this@BelroNiaApplication))
        }
    }

    /**
     * Synchronized on the application object, so concurrent callers install the phone-state
     * listener one at a time.
     */
    @Synchronized
    fun listenCallsIfNeeded() {
        CAPhoneStateListener.installIfNeeded(this)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Timber.tag(BelroNiaApplication.TAG).w("onLowMemory")

        try {
            componentRoot.run {
                imageCache.clear()
                callLogUseCase.clear()
                // Records in preferences that the call log must be reloaded, since its cached
                // entries were just cleared.
                preferenceUseCase.setSharedPreference("call_log_needs_reload", true)
            }
        } catch (low: Throwable) {
            // Any Throwable from the cleanup is caught so the memory callback never propagates an
            // error.
            Timber.e("low memory error")
            componentRoot.events.logError("Low Memory", low)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Timber.tag(BelroNiaApplication.TAG).w("onTrimMemory() ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL=%s", level)
        // Every trim level, not only critical ones, triggers the full low-memory cleanup.
        onLowMemory()
    }

    /**
     * Delegates to componentRoot, so reading it also forces the lazy root to be built.
     */
    val events: EventsUseCase
        get() = componentRoot.events
}
