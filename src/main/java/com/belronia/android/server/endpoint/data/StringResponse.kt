/*
 * Holds a status and an optional string result that defaults to null.
 */
package com.belronia.android.server.endpoint.data

class StringResponse(
    status: Status,
    val result: String? = null
): StatusResponse(status) {
    override fun toString(): String {
        return "TokenResponse(result=$result," + super.toString() + ")"
    }
}
