/*
 * Holds a refresh and access token pair, mapped from snake_case JSON keys for both Gson and Moshi.
 */
package com.belronia.android.server.endpoint.data

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

data class AuthToken(
        @SerializedName("refresh_token")
        @Json(name = "refresh_token")
        private var refreshToken: String,
        @SerializedName("access_token")
        @Json(name = "access_token")
        private var accessToken: String
)
