package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusResponse
import com.belronia.android.utils.Utils

import timber.log.Timber

import kotlinx.coroutines.CoroutineScope

class DeleteAccountRoutine(
    private val service: ServiceUseCaseImpl,
    private val listener: (StatusResponse) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = deleteAccount()

    suspend fun deleteAccount() {
        // With no stored account token, no request is made and the listener gets OK straight away.
        if (Utils.getAccountToken(BelroNiaClient.getContext()) == null) {
            listener(StatusResponse(Status.OK))
        } else {
            service.processAction(
                { service.endpointControl.deleteAccount() },
                { statusResponse: StatusResponse ->
                    Timber.d("deleteAccount: $statusResponse")
                    // The reset and restart run for any returned status, and they run before the
                    // listener is called.
                    Utils.resetAndRestart(BelroNiaClient.getContext())
                    listener(statusResponse)
                }
            )
        }
    }

}
