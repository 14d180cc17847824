/*
 * Describes one registered device for JSON mapping through Gson or Moshi; annotated properties
 * read snake_case or renamed keys, and unannotated ones use their own names.
 */
package com.belronia.android.server.endpoint.data

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

/**
 * Note the renames: fcmToken reads the registration key, deviceName reads device, and lastAccessed
 * holds last_activity as a Long.
 */
data class Device(
        @SerializedName("ip")
        @Json(name = "ip")
        private var ipAddress: String,
        @SerializedName("version_id")
        @Json(name = "version_id")
        private var applicationVersionId: String,
        private var type: String,
        private var version: String,
        private var manufacturer: String,
        @SerializedName("last_activity")
        @Json(name = "last_activity")
        private var lastAccessed: Long,
        @SerializedName("application")
        @Json(name = "application")
        private var applicationName: String,
        private var name: String,
        @SerializedName("registration")
        @Json(name = "registration")
        private var fcmToken: String,
        private var model: String,
        private var id: String,
        private var brand: String,
        @SerializedName("device")
        @Json(name = "device")
        private var deviceName: String
)
