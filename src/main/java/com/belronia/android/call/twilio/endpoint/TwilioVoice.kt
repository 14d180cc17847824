/*
 * Declares the contract for registering and unregistering a device for incoming voice calls, given
 * an access token and a push token, with the outcome reported through a listener.
 */
package com.belronia.android.call.twilio.endpoint

import com.twilio.voice.RegistrationException

interface TwilioVoice {
    //region: Properties
    val currentGcmToken: String?

    val currentTwilioAccessToken: String?

    val pendingRegistration: Boolean

    var initialized: Boolean
    //endregion

    //region: Methods
    fun register(accessToken: String, gcmToken: String, listener: RegisterListener)

    fun unregister(accessToken: String, gcmToken: String, listener: RegisterListener)
    //endregion

    //region: Register listener
    interface RegisterListener {
        // Gets back the tokens that were passed to register or unregister.
        fun onSuccess(accessToken: String, gcmToken: String)
        fun onError(exception: RegistrationException)
    }
    //endregion
}
