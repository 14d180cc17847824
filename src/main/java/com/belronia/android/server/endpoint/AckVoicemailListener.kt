/*
 * Adapts a status callback by forwarding each response unchanged to the listener held by the
 * routine.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class AckVoicemailListener(private val routine: AckVoicemailRoutine) : (StatusResponse) -> Unit {
    override fun invoke(response: StatusResponse) {
        routine.listener.invoke(response)
    }

}
