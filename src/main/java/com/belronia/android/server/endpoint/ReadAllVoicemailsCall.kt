/*
 * Wraps the endpoint control's read-all-voicemails request as a no-argument function, reaching it
 * through the routine's implementation.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class ReadAllVoicemailsCall(
    private val task: ReadAllVoicemailsRoutine
) : () -> StatusResponse {
    override fun invoke(): StatusResponse =
        task.impl.endpointControl.readAllVoicemails()
}
