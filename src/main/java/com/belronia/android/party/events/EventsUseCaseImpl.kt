/*
 * Fans app events out to the analytics backends and sends trace text to the log controller. Typed
 * events go to AppsFlyer, Amplitude and Firebase in that order, and user ids go to all three.
 * Errors, the lite flag and named events with raw arguments go to Firebase only. Trace and verbose
 * messages pass to LogbackController, which decides whether to write them.
 */
package com.belronia.android.party.events

import com.belronia.android.party.amplitude.AmplitudeUseCase
import com.belronia.android.party.appsflyer.AppsFlyerUseCase
import com.belronia.android.party.firebase.FirebaseAnalyticsUseCase
import timber.log.Timber

class EventsUseCaseImpl(
    private val eventsFirebase: FirebaseAnalyticsUseCase,
    private val appsFlyerUseCase: AppsFlyerUseCase,
    private val amplitudeUseCase: AmplitudeUseCase,
    private val logback: LogbackController
) : EventsUseCase {

    /**
     * Null until the first setFree, so the first call always reaches Firebase; later calls with an
     * unchanged value are skipped.
     */
    private var liteFlag: Boolean? = null

    companion object {
        /**
         * Fixed at false, so logTrace never echoes to Timber.
         */
        private const val DEBUG_DEBUG = false
    }

    /**
     * Joins the arguments after a colon: ("a", 3) gives ": a, 3", a null argument prints as null,
     * and no arguments give an empty string.
     */
    private fun getArgs(vararg args: Any?): String {
        if (args.isEmpty()) {
            return ""
        }
        val builder = StringBuilder()
        builder.append(": ")
        var first = true
        for (arg in args) {
            if (!first) {
                builder.append(", ")
            }
            builder.append(arg.toString())
            first = false
        }
        return builder.toString()
    }

    override fun logError(message: String?, e: Throwable) {
        eventsFirebase.logError(message, e)
    }

    override fun logEvent(event: EventData) {
        appsFlyerUseCase.logEvent(event)
        amplitudeUseCase.logEvent(event)
        eventsFirebase.logEvent(event)
    }

    override fun logTrace(message: String) {
        if (DEBUG_DEBUG) {
            Timber.d(message)
        }
        logback.logTrace(message)
    }

    override fun logTraceError(message: String) {
        logback.logTraceError(message)
    }

    override fun logVerboseError(message: String) {
        logback.logVerboseError(message)
    }

    override fun setFree(free: Boolean) {
        if (liteFlag != free) {
            liteFlag = free
            eventsFirebase.setLiteVersion(free)
        }
    }

    override fun setTracingEnabled(enabled: Boolean) {
        logback.setTraceEnabled(enabled)
    }

    override fun setUserId(userId: String?) {
        eventsFirebase.setUserId(userId)
        amplitudeUseCase.setUserId(userId)
        appsFlyerUseCase.setUserId(userId)
    }

    override fun logError(message: String?, className: String?, e: Throwable?) {
        eventsFirebase.logError(message, className, e)
    }

    override fun logEvent(name: String, vararg args: Any?) {
        // With arguments this reads "AppEvent name : a, 3". The text is logged at verbose level
        // and also handed to logTrace, which writes it only while tracing is on.
        val text = "AppEvent $name ${getArgs(*args)}"
        Timber.v(text)
        logback.logTrace(text)
        eventsFirebase.logEvent(name, *args)
    }
}
