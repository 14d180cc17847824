/*
 * Asks the endpoint control to set the default number, taken from the routine, when this function
 * runs.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class SetDefaultNumberCall(
    private val task: SetDefaultNumberRoutine
) : () -> StatusResponse {
    override fun invoke(): StatusResponse =
        task.impl.endpointControl.setDefaultNumber(task.number)
}
