/*
 * Forwards app events to the AppsFlyer SDK and logs the attribution callbacks it receives. init
 * registers this object as the conversion listener and starts the SDK. logEvent turns each
 * EventData into a parameter map through fill and sends it under the event's name. On an emulator
 * ENABLED is false, so init, logEvent and the uninstall token update make no SDK calls, although
 * fill still runs and setUserId still reaches the library.
 */
package com.belronia.android.party.appsflyer

import android.content.Context
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.belronia.android.party.events.EventData
import com.belronia.android.utils.Utils
import java.text.NumberFormat
import timber.log.Timber

class AppsFlyerUseCaseImpl(private val app: Context) : AppsFlyerUseCase,
    AppsFlyerConversionListener {

    /**
     * Obtained on first use; setUserId uses it without checking ENABLED, so the instance is
     * fetched even on an emulator.
     */
    private val flyer: AppsFlyerLib by lazy { AppsFlyerLib.getInstance() }

    companion object {
        /**
         * Evaluated once when the companion is first used, so the emulator check holds for the
         * rest of the process.
         */
        private val ENABLED = !Utils.isEmulator()
    }

    /**
     * Adds event-specific parameters; ONBOARDING_COMPLETE and any type not matched below leave the
     * map empty, so only the event name is sent.
     */
    private fun fill(map: HashMap<String, Any?>, data: EventData) {
        when (data) {
            is EventData.START_SUBSCRIPTION -> {
                map["af_revenue"] = toDollar(data.cents)
            }
            is EventData.SUBSCRIBED -> {
                map["af_revenue"] = toDollar(data.cents)
            }
            is EventData.CREDIT_SPENT -> {
                map["af_content"] = data.feature.firestoreText
            }
            EventData.ONBOARDING_COMPLETE -> {
            }
            is EventData.VERSION -> {
                // With no old version the key is left out entirely rather than stored as null.
                if (data.oldVersion != null) {
                    map["af_old_version"] = data.oldVersion
                }
                map["af_new_version"] = data.newVersion
            }
            is EventData.ADDRESS_INFO -> {
                map["af_country"] = data.country
            }
            is EventData.LOGIN_SUCCESS -> {
                val provider = data.provider
                // A null provider is sent as the text unknown, so login events always carry this
                // key.
                map["provider"] = provider ?: "unknown"
            }
            is EventData.CALL_ACTION -> {
                map["action"] = data.action
            }
            else -> {
            }
        }
    }

    /**
     * Uses the default-locale currency format, so 1999 cents becomes 19.99 and then "$19.99" under
     * a US locale; revenue is sent as locale-dependent text, not as a number.
     */
    private fun toDollar(cents: Int): String {
        val format = NumberFormat.getCurrencyInstance()
        return format.format((cents.toDouble() / 100))
    }

    override fun init() {
        if (ENABLED) {
            flyer.init("YOUR_APPSFLYER_DEV_KEY", this, app)
            flyer.start(app)
        }
    }

    override fun logEvent(event: EventData) {
        val map: HashMap<String, Any?> = HashMap()
        fill(map, event)
        if (ENABLED) {
            flyer.logEvent(app, event.name, map)
        }
    }

    /**
     * The attribution and conversion callbacks below only log each key and value; nothing is
     * stored or forwarded.
     */
    override fun onAppOpenAttribution(map: MutableMap<String, String>?) {
        if (map != null) {
            for (entry in map.entries) {
                Timber.d("onAppOpen_attribute: ${entry.key} = ${entry.value}")
            }
        }
    }

    override fun onAttributionFailure(s: String?) {
        Timber.e("error onAttributionFailure : $s")
    }

    override fun onConversionDataFail(s: String?) {
        Timber.e("error onAttributionFailure : $s")
    }

    override fun onConversionDataSuccess(map: MutableMap<String, Any>?) {
        if (map != null) {
            for (entry in map.entries) {
                Timber.i("conversion_attribute:  ${entry.key} = ${entry.value}")
            }
        }
    }

    override fun setUserId(userId: String?) {
        flyer.setCustomerUserId(userId)
    }

    override fun updateServerUninstallToken(token: String) {
        if (ENABLED) {
            flyer.updateServerUninstallToken(app, token)
        }
    }
}
