/*
 * Turns a server's JSON reply into a Status value. The class is open so that request classes such
 * as ServePhoneStateUseCaseImpl inherit its protected converters.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status

import java.util.concurrent.TimeUnit

import org.json.JSONObject

open class ServeCommon {

    /**
     * A null reply gives UNKNOWN_ERROR. Missing fields read as empty strings and a missing timeout
     * as one hour, so a reply lacking both status and error_code also ends as UNKNOWN_ERROR.
     */
    protected fun convertStatusResponse(response: JSONObject?): Status {
        if (response == null) {
            return Status.UNKNOWN_ERROR
        }
        val status = response.optString("status", "")
        val errorCode = response.optString("error_code", "")
        val timeout = response.optLong("timeout", FALLBACK_TIMEOUT)
        val error = response.optString("error", "")
        return convertStatusResponse(status, errorCode, error, timeout)
    }

    /**
     * Only "OK" or "ok" count as success, and status is checked before error_code. For example,
     * status "fail" with error_code "rate_limit" and no timeout yields RATE_LIMIT with 3600000 ms
     * and the reply's error text.
     */
    protected fun convertStatusResponse(status: String, error_code: String, error: String, timeout: Long): Status {
        if (status == "OK" || status == "ok") {
            return Status.OK
        }
        return when (error_code) {
            "invalid_version" -> Status.INVALID_VERSION
            "invalid_number" -> Status.INVALID_NUMBER
            "invalid_credentials" -> Status.INVALID_CREDENTIALS(error)
            "rate_limit" -> Status.RATE_LIMIT(timeout, error)
            "token_not_found" -> Status.TOKEN_NOT_FOUND
            "reset" -> Status.RESET
            "permission_denied" -> Status.PERMISSION_DENIED
            "token_expired" -> Status.TOKEN_EXPIRED
            else -> Status.UNKNOWN_ERROR
        }
    }

    companion object {
        /**
         * One hour is 3,600,000 ms, used whenever the reply carries no timeout field.
         */
        private val FALLBACK_TIMEOUT = TimeUnit.HOURS.toMillis(1)
    }
}
