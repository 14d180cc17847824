/*
 * Wraps one TwilioCall as callDetails; equality compares that object alone.
 */
package com.belronia.android.event

import com.belronia.android.call.twilio.data.TwilioCall

data class TwilioConfirmEvent(
        val callDetails: TwilioCall
)
