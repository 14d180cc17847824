/*
 * Wraps a status with a conference number, which may be null.
 */
package com.belronia.android.server.endpoint.data

class CustomConferenceResponse(status: Status, val number: String?) : StatusResponse(status) {

    override fun toString(): String {
        return "CustomConferenceResponse(number=$number,${super.toString()}" +
                ")"
    }
}
