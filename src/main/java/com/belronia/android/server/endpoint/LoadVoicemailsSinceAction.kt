/*
 * Requests voicemails from endpointControl with since and limit, then hands the whole
 * VoicemailResponse, not only a status, to listener.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.VoicemailResponse

internal suspend fun ServiceUseCaseImpl.loadVoicemailsSinceAction(
    since: Long, limit: Int,
    listener: (response: VoicemailResponse) -> Unit
) {
    processAction({
        endpointControl.loadVoicemailsSince(since, limit)
    }) { response ->
        listener(response)
    }
}
