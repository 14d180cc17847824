package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class SetCallActionOptionsTask(
    val impl: ServiceUseCaseImpl,
    val id: String,
    val action: String,
    val text: String,
    val lang: String,
    val audio: String,
    val male: Boolean?,
    val stream: Boolean,
    val autoPilot: Boolean,
    val record: Boolean,
    val listener: (StatusResponse) -> Unit
) {
    fun run() {
        impl.processAction(SetCallActionOptionsCall(this), SetCallActionOptionsResult(this))
    }
}
