/*
 * Holds assistant settings from JSON. Only the voice gender is read from a different key,
 * assistant_voice.
 */
package com.belronia.android.server.endpoint.data

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

data class UserSetting(
    @SerializedName("assistant_voice")
    @Json(name = "assistant_voice")
    private var assistantVoiceGender: String,
    private var gender: String,
    private var name: String
)
