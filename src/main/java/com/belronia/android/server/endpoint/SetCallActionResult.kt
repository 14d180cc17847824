/*
 * Delivers the basic call-action response to its routine's listener, with no status check here.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class SetCallActionResult(
    private val task: SetCallActionRoutine
) : (StatusResponse) -> Unit {
    override fun invoke(response: StatusResponse) {
        task.listener(response)
    }
}
