/*
 * Passes the extended call-action response to the routine's listener unchanged, whatever its
 * status.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class SetCallActionOptionsResult(
    private val task: SetCallActionExtendedRoutine
) : (StatusResponse) -> Unit {
    override fun invoke(response: StatusResponse) {
        task.listener(response)
    }
}
