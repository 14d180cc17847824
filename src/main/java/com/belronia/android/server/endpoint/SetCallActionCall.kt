/*
 * Applies a call action via the endpoint control, passing the routine's id, action, code and
 * stream in that argument order.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class SetCallActionCall(
    private val task: SetCallActionRoutine
) : () -> StatusResponse {
    override fun invoke(): StatusResponse =
        task.impl.endpointControl.setCallAction(
            task.id,
            task.action,
            task.code,
            task.stream
        )
}
