/*
 * Deletes every call through endpointControl inside processAction and passes the resulting
 * StatusResponse unchanged to the caller's listener.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

fun ServiceUseCaseImpl.deleteAllCalls(listener: (StatusResponse) -> Unit) {
    processAction({ endpointControl.deleteAllCalls() }, { response ->
        listener(response)
    })
}
