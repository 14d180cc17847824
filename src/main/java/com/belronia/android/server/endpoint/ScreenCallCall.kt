/*
 * Screens a call by passing the subscription's call SID, conference name, text and optional
 * language to the endpoint control, in that order.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class ScreenCallCall(
    private val subscribe: ScreenCallSubscribe
) : () -> StatusResponse {
    override fun invoke(): StatusResponse =
        subscribe.impl.endpointControl.screenCall(
            subscribe.callSid,
            subscribe.conferenceName,
            subscribe.text,
            subscribe.lang
        )
}
