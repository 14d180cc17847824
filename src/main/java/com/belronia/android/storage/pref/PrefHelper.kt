/*
 * Declares access to stored settings: carrier type and name, host phone number, account and Gcm
 * tokens, a backdoor flag, and per-feature checks split into elected and remote-enabled states.
 * Setters exist only for the carrier name and the backdoor flag.
 */
package com.belronia.android.storage.pref

import com.belronia.android.feature.data.Feature
import com.belronia.libs.recover.device.dialer.forwarding.CarrierType

interface PrefHelper {
    fun getCarrier(): CarrierType
    fun getCarrierName(): String?
    fun getHostPhoneNumber(): String?
    fun getAccountId(): String?
    fun getAccountToken(): String?
    fun getGcmToken(): String?
    fun getHasAccount(): Boolean
    fun setCarrierName(name: String?)
    fun getBackdoorEnabled(): Boolean
    fun setBackdoorEnabled(enable: Boolean)
    fun isPrefElected(feature: Feature?): Boolean
    fun isRemoteEnabled(feature: Feature): Boolean
    fun isCallForwardingEnabled(): Boolean
}
