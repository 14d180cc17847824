package com.belronia.android.storage.pref

import com.belronia.android.feature.data.Feature
import com.belronia.android.party.firebase.FirebaseAuthUseCase
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.device.dialer.forwarding.CarrierType
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

class PrefHelperImpl(
        private val preferenceUseCase: PreferenceUseCase,
        private val remoteUseCase: FirebaseRemoteUseCase,
        private val firebaseAuthUseCase: FirebaseAuthUseCase
) : PrefHelper {

    override fun getHasAccount(): Boolean = getAccountId() != null

    override fun getCarrierName(): String? = preferenceUseCase.getSharedPreference("selected_carrier", "")

    override fun setCarrierName(name: String?) = preferenceUseCase.setSharedPreference("selected_carrier", name)

    override fun getCarrier() = preferenceUseCase.getSharedPreference("selected_carrier")?.let { CarrierType.from(it) }

    override fun getHostPhoneNumber(): String? {
            firebaseAuthUseCase.phoneNumber?.let {
                if (it.isBlank()) return preferenceUseCase.getSharedPreference("phone_number")
                else return it
            }
            return preferenceUseCase.getSharedPreference("phone_number")
        }

    override fun getAccountId(): String? = preferenceUseCase.getSharedPreference("account_id")

    override fun getBackdoorEnabled(): Boolean = preferenceUseCase.getBooleanSharedPreference("backdoor_enabled", false)

    override fun setBackdoorEnabled(enable: Boolean) = preferenceUseCase.setSharedPreference("backdoor_enabled", enable)

    override fun getGcmToken(): String? = preferenceUseCase.getSharedPreference("registration_id")

    override fun isCallForwardingEnabled() = if (Utils.isEmulator())
        preferenceUseCase.getBooleanSharedPreference("EMULATOR_TEST", false)
    else preferenceUseCase.getBooleanSharedPreference("call_forwarded", false) &&
            preferenceUseCase.getBooleanSharedPreference("call_forwarding_test", false)

    override fun getAccountToken() = preferenceUseCase.getSharedPreference("account_token")

    override fun isPrefElected(feature: Feature): Boolean = when (feature) {
        Feature.MESSAGE_BUBBLE -> preferenceUseCase.getBooleanSharedPreference("feature_bubbles", false)
        Feature.AUDIO_STREAM -> preferenceUseCase.getBooleanSharedPreference("feature_audio_stream", false)
        Feature.AUDIO_HD_QUALITY -> preferenceUseCase.getBooleanSharedPreference("feature_hd_audio", false)
        Feature.AUTO_PILOT -> preferenceUseCase.getBooleanSharedPreference("feature_auto_pilot", false)
        Feature.RECORD_CALLS -> preferenceUseCase.getBooleanSharedPreference("feature_record_calls", false)
        Feature.VIDEO -> preferenceUseCase.getBooleanSharedPreference("feature_video", false)
        else -> true
    }

    override fun isRemoteEnabled(feature: Feature): Boolean = when (feature) {
        Feature.MESSAGE_BUBBLE -> remoteUseCase.getBoolean("message_bubble")
        Feature.AUDIO_STREAM -> remoteUseCase.getBoolean("audio_stream")
        Feature.AUDIO_HD_QUALITY -> remoteUseCase.getBoolean("hd_audio")
        Feature.AUTO_PILOT -> remoteUseCase.getBoolean("auto_pilot")
        Feature.RECORD_CALLS -> remoteUseCase.getBoolean("record_calls")
        Feature.VIDEO -> remoteUseCase.getBoolean("video")
        else -> true
    }
}
