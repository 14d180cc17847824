/*
 * When invoked, returns the StatusResponse of endpointControl.testCall for the stored number, so
 * it fits wherever a () -> StatusResponse function is expected.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class TestCallRequest(
    private val service: ServiceUseCaseImpl,
    private val number: String,
) : () -> StatusResponse {

    override fun invoke(): StatusResponse {
        return service.endpointControl.testCall(number)
    }
}
