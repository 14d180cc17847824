package com.belronia.android.server.endpoint.data

import com.belronia.android.data.NumberItem

/**
 * status is only passed on to StatusResponse, not kept here; absent timestamps default to 0 and
 * hasSubscription to false.
 */
class LoginResponse(

    // status of the response
    status: Status,

    // server-created token used for logged-in requests
    val token: String? = null,

    // server's account id of current account
    val accountId: String? = null,

    // phone number of current account
    val number: String? = null,

    // List of verified phones
    val verifiedNumbers: List<NumberItem> = emptyList(),

    // stored string of generic greeting
    val generalGreeting: String? = null,

    // User settings retrieved from server
    val user: User? = null,

    // stored string of hold music for this account
    private val holdMusic: String? = null,

    // expire date of logged user session
    val expires: Long = 0,

    // user account creation date
    val created: Long = 0,

    // whether the user is on a subscription or not
    val hasSubscription: Boolean = false,

    // version string
    private val version: String? = null
) : StatusResponse(status) {

    /**
     * Lists every field, including the private holdMusic and version, then appends
     * StatusResponse's own string.
     */
    override fun toString(): String {
        return "LoginResponse(token=$token, accountId=$accountId, number=$number, verifiedNumbers=$verifiedNumbers, " +
            "generalGreeting=$generalGreeting, user=$user, holdMusic=$holdMusic, expires=$expires, created=$created, " +
            "hasSubscription=$hasSubscription, version=$version, ${super.toString()})"
    }
}
