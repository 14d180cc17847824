package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatusResponse

internal class ReadAllVoicemailsTask(
    val impl: ServiceUseCaseImpl,
    val listener: (StatusResponse) -> Unit
) {
    /**
     * Each run builds a fresh call and result pair.
     */
    fun run() {
        impl.processAction(ReadAllVoicemailsCall(this), ReadAllVoicemailsResult(this))
    }
}
