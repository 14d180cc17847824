/*
 * Wraps Firebase Remote Config. subscribe applies a one-hour minimum fetch interval and the XML
 * defaults, then fetches and activates; on success, onInitializedSuccess logs and subscribes to
 * the REMOTE_CONFIG messaging topic. fetch ignores that interval by using a zero cache age and,
 * after activation, posts a RemoteConfigEvent on the default EventBus. Reads go straight to the
 * config instance, which is obtained lazily.
 */
package com.belronia.libs.recover.party.firebase

import androidx.annotation.XmlRes

import com.belronia.libs.recover.event.RemoteConfigEvent
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

open class FirebaseRemoteUseCaseImpl(
        @XmlRes private val xml: Int
): FirebaseRemoteUseCase {

    private val firebaseRemoteConfig by lazy {
        FirebaseRemoteConfig.getInstance()
    }

    companion object {
        /**
         * One hour, or 3600 seconds, used as the minimum fetch interval.
         */
        private val LAG = TimeUnit.HOURS.toSeconds(1)
    }

    /**
     * The settings and defaults calls are not awaited before fetchAndActivate starts.
     */
    private fun init() {
        val settings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(LAG)
                .build()
        firebaseRemoteConfig.setConfigSettingsAsync(settings)
        firebaseRemoteConfig.setDefaultsAsync(xml)
        with(firebaseRemoteConfig) {
            fetchAndActivate().addOnCompleteListener {
                if (it.isSuccessful) {
                    onInitializedSuccess("${it.result}")
                } else {
                    Timber.e(it.exception, "Config params")
                }
            }
        }
    }

    private fun onSubscribeReady() {
        Timber.d("Subscribing to remote config")
        FirebaseMessaging.getInstance().subscribeToTopic("REMOTE_CONFIG")
    }

    override fun ensureInitialized(listener: (Boolean) -> Unit) {
        firebaseRemoteConfig.ensureInitialized().addOnCompleteListener {
            listener(it.isSuccessful)
        }
    }

    override fun fetch() {
        // A zero cache expiration forces a network fetch regardless of the configured interval.
        firebaseRemoteConfig.fetch(0).addOnCompleteListener {
            if (it.isSuccessful) {
                Timber.i("Fetched remote config success")
                firebaseRemoteConfig.activate().addOnCompleteListener {
                    // Posted whenever activation completes, whether or not it succeeded.
                    EventBus.getDefault().post(RemoteConfigEvent())
                }
            } else Timber.e(it.exception, "Fetched remote config")
        }
    }

    override fun getBoolean(key: String) = firebaseRemoteConfig.getBoolean(key)

    override fun getLong(key: String) = firebaseRemoteConfig.getLong(key)

    override fun getString(key: String): String {
        return firebaseRemoteConfig.getString(key)
    }

    override val twilioDebug get() = firebaseRemoteConfig.getBoolean("twilio_debug")

    override fun hasString(key: String): Boolean {
        // True only when the stored or default value is non-empty.
        return getString(key).isNotEmpty()
    }

    /**
     * Open so that subclasses can react to a successful fetchAndActivate; an override that skips
     * the super call also skips the topic subscription.
     */
    open fun onInitializedSuccess(updated: String) {
        Timber.d("Config params updated=$updated")
        onSubscribeReady()
    }

    override fun subscribe() {
        init()
    }
}
