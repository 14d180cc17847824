/*
 * Sends an SMS through the endpoint control, passing the routine's text first and its address
 * second.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class SendSmsMessageCall(
    private val task: SendSmsMessageRoutine
) : () -> StatusResponse {
    override fun invoke(): StatusResponse =
        task.impl.endpointControl.sendSmsMessage(task.text, task.address)
}
