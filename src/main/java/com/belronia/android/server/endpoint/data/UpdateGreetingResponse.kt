/*
 * Holds a status and an optional greeting string; toString adds the greeting before the status
 * text.
 */
package com.belronia.android.server.endpoint.data

class UpdateGreetingResponse(status: Status, val greeting: String? = null)  : StatusResponse(status) {
    override fun toString(): String {
        return "GreetingResponse(greeting=$greeting, " + super.toString() + ")"
    }
}
