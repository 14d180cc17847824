/*
 * Holds a token string and an expiry; when not given they default to null and zero.
 */
package com.belronia.android.server.endpoint.data

data class TwilioToken(val token: String? = null, val expires: Long = 0)
