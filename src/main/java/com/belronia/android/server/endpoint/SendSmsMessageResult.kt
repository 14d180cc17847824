/*
 * Forwards the SMS send response to the routine's listener, which is left to handle any status.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class SendSmsMessageResult(
    private val task: SendSmsMessageRoutine
) : (StatusResponse) -> Unit {
    override fun invoke(response: StatusResponse) {
        task.listener(response)
    }
}
