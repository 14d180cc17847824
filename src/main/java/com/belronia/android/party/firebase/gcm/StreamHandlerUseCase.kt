/*
 * Contract for handling one push action, returning whether the action was recognised.
 */
package com.belronia.android.party.firebase.gcm

import org.json.JSONObject

interface StreamHandlerUseCase {
    fun handleMessage(action: String, message: JSONObject): Boolean
}
