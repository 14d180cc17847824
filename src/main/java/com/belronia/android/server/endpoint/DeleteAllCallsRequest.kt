/*
 * Invoking this function object calls endpointControl.deleteAllCalls on the routine's service and
 * returns the resulting StatusResponse.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

class DeleteAllCallsRequest(private val coroutine: DeleteAllCallsRoutine) : () -> StatusResponse {

    override fun invoke(): StatusResponse = coroutine.service.endpointControl.deleteAllCalls()

}
