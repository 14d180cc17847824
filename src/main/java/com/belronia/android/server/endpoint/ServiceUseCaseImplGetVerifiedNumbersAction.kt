/*
 * Wraps the verified-numbers lookup as a zero-argument function object, so callers can invoke it
 * like a () -> VerifiedNumbersResponse lambda.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.VerifiedNumbersResponse

class ServiceUseCaseImplGetVerifiedNumbersAction(private val impl: ServiceUseCaseImpl) : () -> VerifiedNumbersResponse {
    override fun invoke(): VerifiedNumbersResponse {
        // Calls endpointControl directly and returns its result as is, without processAction or a
        // listener.
        return impl.endpointControl.getVerifiedNumbers()
    }
}
