/*
 * Deletes the call whose id is callId through endpointControl inside processAction, then forwards
 * the StatusResponse unchanged to the listener.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

fun ServiceUseCaseImpl.deleteCall(callId: String, listener: (StatusResponse) -> Unit) {
    processAction({ endpointControl.deleteCall(callId) }, { response ->
        listener(response)
    })
}
