/*
 * Fetches verified numbers from endpointControl, then passes the response status and its possibly
 * null list to listener.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status

internal suspend fun ServiceUseCaseImpl.verifiedNumbersAction(
    listener: (status: Status, list: List<VerifiedNumber>?) -> Unit
) {
    processAction({ endpointControl.getVerifiedNumbers() }, { response ->
        listener(response.status, response.list)
    })
}
