/*
 * Declares lookups of a Twilio call by call identifier or contact name.
 */
package com.belronia.android.call.twilio

import com.belronia.android.call.twilio.data.TwilioCall

interface CallDetailsUseCase {
    fun getByCallIdentifier(callId: String): TwilioCall?
    fun getByContact(contactName: String): TwilioCall?
}
