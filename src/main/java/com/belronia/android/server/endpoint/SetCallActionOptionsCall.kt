/*
 * Applies a call action with extended options, calling the nine-argument setCallAction with the
 * routine's id, action, text, lang, audio, male flag, stream, autoPilot and record.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class SetCallActionOptionsCall(
    private val task: SetCallActionExtendedRoutine
) : () -> StatusResponse {
    override fun invoke(): StatusResponse =
        task.impl.endpointControl.setCallAction(
            task.id,
            task.action,
            task.text,
            task.lang,
            task.audio,
            task.male,
            task.stream,
            task.autoPilot,
            task.record
        )
}
