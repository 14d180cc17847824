/*
 * Contract for registering the push token and handling a parsed push payload.
 */
package com.belronia.android.party.firebase.gcm

import org.json.JSONObject

interface FirebaseMessageUseCase {
    fun updateToken(token: String)
    fun handleMessage(message: JSONObject)
}
