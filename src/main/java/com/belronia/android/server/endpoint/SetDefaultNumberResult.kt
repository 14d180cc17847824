/*
 * Gives the set-default-number response to the routine's listener, which sees every status,
 * failures included.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class SetDefaultNumberResult(
    private val task: SetDefaultNumberRoutine
) : (StatusResponse) -> Unit {
    override fun invoke(response: StatusResponse) {
        task.listener(response)
    }
}
