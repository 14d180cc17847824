/*
 * When invoked, returns the StatusResponse of the service's unblockNumbers2 for the stored list.
 * @JvmSuppressWildcards keeps the list typed as plain List<String> on the Java side.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class UnblockNumbersRequest(
    private val service: ServiceUseCaseImpl,
    private val numbers: List<@JvmSuppressWildcards String>,
) : () -> StatusResponse {

    override fun invoke(): StatusResponse {
        return service.unblockNumbers2(numbers)
    }
}
