/*
 * Sends analytics to Firebase Analytics and forwards errors to a crash-reporting use case. The
 * constructor gets the FirebaseAnalytics instance and sets operator user properties once. After
 * that, typed EventData objects are turned into a Bundle by fill and logged under the event's
 * name, while free-form events are built from alternating key/value arguments. The event methods
 * catch failures while building or sending and write them to Timber instead of propagating them.
 * Errors are always written to Timber and are forwarded to fabricUseCase unless Utils.isDebug
 * reports true for the current activity.
 */
package com.belronia.android.party.firebase

import android.content.Context
import android.os.Bundle
import com.belronia.android.party.events.EventData
import com.belronia.android.party.fabric.FabricUseCase
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.device.dialer.operator.OperatorUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.google.firebase.analytics.FirebaseAnalytics
import timber.log.Timber

class FirebaseAnalyticsUseCaseImpl(private val context: Context,
                                   private val fabricUseCase: FabricUseCase,
                                   private val preferenceUseCase: PreferenceUseCase,
                                   operatorUseCase: OperatorUseCase) : FirebaseAnalyticsUseCase {

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    init {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // The SIM operator name is used first and the network operator name only when it is null
        // or empty; the property is then set whenever the chosen value is non-null, so an empty
        // network name is still stored.
        var operator = operatorUseCase.simOperatorName
        if (operator.isNullOrEmpty()) operator = operatorUseCase.networkOperatorName
        if (operator != null) mFirebaseAnalytics?.setUserProperty("operator", operator)

        // mcc_mnc comes only from the SIM operator code, with no network fallback.
        val mccMnc = operatorUseCase.simOperatorCode
        if (mccMnc != null) mFirebaseAnalytics?.setUserProperty("mcc_mnc", mccMnc)
    }

    /**
     * Copies the type-specific fields of an event into the bundle; revenue is stored in cents as
     * an int, so a SUBSCRIBED event with 499 cents yields af_revenue=499. Event types not matched
     * here are logged with an empty bundle.
     */
    private fun fill(bundle: Bundle, data: EventData) {
        if (data is EventData.START_SUBSCRIPTION) {
            bundle.putInt("af_revenue", data.cents)
        } else if (data is EventData.SUBSCRIBED) {
            bundle.putInt("af_revenue", data.cents)
        } else if (data is EventData.CREDIT_SPENT) {
            bundle.putString("which", data.feature.firestoreText)
        } else if (data is EventData.CALL_FORWARDING_ON) {
            bundle.putString("mmi", data.mmi)
            bundle.putString("command", data.command)
            bundle.putString("number", data.number)
        } else if (data is EventData.CALL_FORWARDING_OFF) {
            bundle.putString("command", data.command)
        } else if (data is EventData.VERSION) {
            val old = data.oldVersion
            if (old != null) bundle.putString("af_old_version", old)
            bundle.putString("af_new_version", data.newVersion)
        } else if (data is EventData.ADDRESS_INFO) {
            bundle.putString("af_country", data.country)
        }
    }

    override fun logError(message: String?, throwable: Throwable) {
        logError(message, throwable.message, throwable)
    }

    override fun logEvent(event: EventData) {
        val params = Bundle()
        try {
            fill(params, event)
            // A null event name returns from the method without logging anything; exceptions from
            // fill or the SDK are caught below.
            mFirebaseAnalytics?.logEvent(event.name ?: return, params)
        } catch (t: Throwable) {
            Timber.e(t, "Answers event error")
        }
    }

    override fun setLiteVersion(isLite: Boolean) {
        mFirebaseAnalytics?.setUserProperty("lite", if (isLite) "true" else "false")
    }

    override fun setUserId(id: String?) {
        mFirebaseAnalytics?.setUserId(id)
    }

    override fun logError(message: String?, details: String?, throwable: Throwable?) {
        // The warning is written before the try, so it happens even when forwarding fails; a null
        // details is logged as an empty string.
        Timber.w(throwable, "Event Error %s", details ?: "")
        try {
            // Any failure while checking the debug state or forwarding is only logged, never
            // rethrown.
            if (!Utils.isDebug(UI.getCurrentActivity()))
                fabricUseCase.logException(throwable)
        } catch (t: Throwable) {
            Timber.e(t)
        }

    }

    override fun logEvent(eventName: String, vararg params: Any?) {
        val bundle = Bundle()
        try {
            // params are read as key/value pairs; a trailing key without value is dropped
            var i = 0
            while (i < params.size) {
                val objKey = params[i++]
                if (i >= params.size) break
                val value = params[i++]
                // Keys that are not Strings and null values are skipped, so arguments ("a", 1, 2,
                // "x") log only a="1"; values are stored via toString().
                val key = objKey as? String
                if (key != null && value != null) bundle.putString(key, value.toString())
            }
        } catch (t: Throwable) {
            Timber.e(t, "App Event params error")
        }

        // The event is still sent if parsing params failed midway, carrying whatever pairs were
        // added before the failure.
        try {
            mFirebaseAnalytics?.logEvent(eventName, bundle)
        } catch (t: Throwable) {
            Timber.e(t, "Answers event error")
        }

    }

}
