/*
 * Describes an account record read from or written to JSON, with key names declared for both Gson
 * and Moshi.
 */
package com.belronia.android.server.endpoint.data

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * The date, name, id, type and username keys differ from the property names; image and email have
 * no annotation, so their keys are the property names. All properties are private.
 */
data class UserInfo(
    @SerializedName("date")
    @Json(name = "date")
    /** The date when the account was created  */
    private var accountCreated: Long,
    private var image: String,
    @SerializedName("name")
    @Json(name = "name")
    private var userName: String,
    @SerializedName("id")
    @Json(name = "id")
    /** The id of the account  */
    private var accountId: String,
    @SerializedName("type")
    @Json(name = "type")
    private var userType: Int,
    private var email: String,
    @SerializedName("username")
    @Json(name = "username")
    private var userId: String
)
