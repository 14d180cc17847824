/*
 * Models a session record parsed from JSON, covering channels, settings, devices, users, account
 * data and flags. Each renamed property carries both a Gson and a Moshi annotation with the same
 * key, so either parser maps the same snake_case names. Properties without annotations use their
 * own names as JSON keys.
 */
package com.belronia.android.server.endpoint.data

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Every property is private, non-null and has no default. Because this is a data class, these
 * values still appear in the generated equals, hashCode and toString.
 */
data class Session(
    @SerializedName("client_channel")
    @Json(name = "client_channel")
    private var clientChannel: String,
    private var country: String,
    private var setting: UserSetting,
    @SerializedName("voicemail")
    @Json(name = "voicemail")
    private var hasVoicemail: Boolean,
    private var devices: List<Device>,
    @SerializedName("call_forwarding")
    @Json(name = "call_forwarding")
    private var isCallForwardingEnabled: Boolean,
    private var users: List<UserInfo>,
    @SerializedName("account_id")
    @Json(name = "account_id")
    private var accountId: String,
    @SerializedName("user_type")
    @Json(name = "user_type")
    private var userType: Int,
    @SerializedName("pin")
    @Json(name = "pin")
    private var hasPin: Boolean,
    @SerializedName("user_id")
    @Json(name = "user_id")
    private var userId: String,
    @SerializedName("master_channel")
    @Json(name = "master_channel")
    private var masterChannel: String,
    private var name: String,
    @SerializedName("host")
    @Json(name = "host")
    private var isHost: Boolean,
    private var credit: Int,
    @SerializedName("twilio")
    @Json(name = "twilio")
    private var twilioId: String,
    private var age: Int
)
