/*
 * Hands the read-all-voicemails response, whatever its status, straight to the routine's listener
 * without checking it.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class ReadAllVoicemailsResult(
    private val task: ReadAllVoicemailsRoutine
) : (StatusResponse) -> Unit {
    override fun invoke(response: StatusResponse) {
        task.listener(response)
    }
}
