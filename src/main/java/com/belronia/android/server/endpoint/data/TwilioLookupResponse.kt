/*
 * Holds a status and an optional spam value; it is null when not supplied.
 */
package com.belronia.android.server.endpoint.data

class TwilioLookupResponse(status: Status, val spam: Int? = null) : StatusResponse(status) {
    override fun toString(): String {
        return "TwilioLookupResponse(spam=$spam, " + super.toString() + ")"
    }
}
