/*
 * Passes only the status from a StatusResponse to the listener held by the given
 * DeleteAllCallsRoutine.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

class DeleteAllCallsResponseHandler(
    private val coroutine: DeleteAllCallsRoutine
) : (StatusResponse) -> Unit {

    override fun invoke(response: StatusResponse) {
        coroutine.listener(response.status)
    }

}
