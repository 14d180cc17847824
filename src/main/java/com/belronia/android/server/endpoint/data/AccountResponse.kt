/*
 * Carries an account reply: optional channel, Twilio, account and phone-number strings, each null
 * by default, alongside the status passed to StatusResponse.
 */
package com.belronia.android.server.endpoint.data

class AccountResponse(status: Status,
                      val masterChannel: String? = null,
                      val clientChannel: String? = null,
                      val twilioId: String? = null,
                      val accountId: String? = null,
                      val phoneNumber: String? = null) : StatusResponse(status) {

    /**
     * Lists every field, then appends the parent's own text inside the same parentheses.
     */
    override fun toString(): String {
        return "AccountResponse(" +
                "masterChannel=$masterChannel, " +
                "clientChannel=$clientChannel, " +
                "twilioId=$twilioId, " +
                "accountId=$accountId, " +
                "phoneNumber=$phoneNumber, " +
                super.toString() +
                ")"
    }
}
