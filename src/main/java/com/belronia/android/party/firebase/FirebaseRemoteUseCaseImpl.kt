/*
 * Extends the library remote-config use case with the given XML resource, and after a successful
 * initialization also logs the update value and the speed_test and paywall flags at debug level.
 */
package com.belronia.android.party.firebase

import androidx.annotation.XmlRes
import timber.log.Timber

class FirebaseRemoteUseCaseImpl(@XmlRes xmlRes: Int) :
        com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCaseImpl(xmlRes) {

    override fun onInitializedSuccess(updated: String) {
        super.onInitializedSuccess(updated)
        Timber.d("Config params updated=$updated speed_test = ${getBoolean("speed_test")} paywall = ${getBoolean("paywall")}")
    }
}
