/*
 * Writes trace lines through an SLF4J logger, gated by a stored trace_enabled flag, and prefixes
 * each line with the account id once one is stored. Turning tracing on also schedules an alarm
 * with a service intent at the current time plus the remote trace_timeout_minutes, and the flag is
 * saved after that.
 */
package com.belronia.android.party.events

import android.content.Context
import com.belronia.android.common.DateUtil
import com.belronia.android.server.AlarmUseCase
import com.belronia.android.server.BelroNiaService
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import timber.log.Timber

class LogbackController(
    private val context: Context,
    private val alarmUseCase: AlarmUseCase,
    private val remoteUseCase: FirebaseRemoteUseCase,
    private val preferenceUseCase: PreferenceUseCase
) {

    private val logger: Logger = LoggerFactory.getLogger("Logback")

    private var prefix = ""

    private fun getPrefix(): String {
        // The account preference is read again while the prefix is under five characters, so a
        // missing id is retried on every log call and a found one is cached.
        if (prefix.length < 5) {
            val account = preferenceUseCase.getSharedPreference("account_id")
            if (account != null) {
                prefix = "$account: "
            }
        }
        return prefix
    }

    /**
     * Read from preferences on every call, so a change made by setTraceEnabled takes effect at
     * once.
     */
    fun getTraceEnabled() = preferenceUseCase.getBooleanSharedPreference("trace_enabled", false)

    fun logTrace(msg: String) {
        if (getTraceEnabled()) {
            logger.info(getPrefix() + msg)
        }
    }

    fun logTraceError(msg: String) {
        if (getTraceEnabled()){
            logger.error(getPrefix() + msg)
        }
    }

    fun logVerboseError(msg: String) {
        // Unlike logTraceError, this is written whether or not tracing is enabled.
        logger.error(getPrefix() + msg)
    }

    fun setTraceEnabled(enabled: Boolean) {
        if (enabled) {
            // With 30 minutes, stopTime is the current time plus 1,800,000 ms, and the alarm is
            // set for the service intent at that moment.
            val minutes = remoteUseCase.getLong("trace_timeout_minutes")
            val stopTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes)
            val intent = BelroNiaService.getIntentCancelGrace(context)
            alarmUseCase.notifyAt(intent, stopTime, 0)
            Timber.i("Trace enabled until %s", DateUtil.getDateString(stopTime))
        }
        preferenceUseCase.setSharedPreference("trace_enabled", enabled)
    }
}
