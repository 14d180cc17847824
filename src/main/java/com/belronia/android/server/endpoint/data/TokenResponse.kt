/*
 * Holds a status and an optional TwilioToken; the token is null unless one is given.
 */
package com.belronia.android.server.endpoint.data

class TokenResponse(
    status: Status,
    val token: TwilioToken? = null
): StatusResponse(status) {
    override fun toString(): String {
        return "TokenResponse(token=$token," + super.toString() + ")"
    }
}
