/*
 * Answers both call-detail lookups by passing the call identifier or contact name straight to
 * TwilioPhone. It adds no logic, caching or filtering of its own.
 */
package com.belronia.android.call.twilio

import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.call.twilio.stale.TwilioPhone

class CallDetailsUseCaseImpl(
    private val twilioPhone: TwilioPhone
) : CallDetailsUseCase {
    override fun getByCallIdentifier(callId: String) = twilioPhone.getCallDetailsByCallIdentifier(callId)

    override fun getByContact(contactName: String) = twilioPhone.getCallDetailsByContact(contactName)
}
