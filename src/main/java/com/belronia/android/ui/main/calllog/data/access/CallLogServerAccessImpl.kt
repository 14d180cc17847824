/*
 * Fetches and deletes calls and voicemails through EndpointControl, passing every response through
 * processResponse before returning its items or its ok flag. When a response carries a
 * permission-denied or token status, a login is started through ServiceUseCase. The same response
 * is still returned unchanged, so the caller gets that response's result, and only a later request
 * can benefit from the new login.
 */
package com.belronia.android.ui.main.calllog.data.access

import com.belronia.android.data.CallLogItem
import com.belronia.android.data.VoicemailItem
import com.belronia.android.server.endpoint.EndpointControl
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusResponse

import timber.log.Timber

class CallLogServerAccessImpl(
    private val serviceUseCase: ServiceUseCase,
    private val endpointControl: EndpointControl
) : CallLogServerAccess {

    /**
     * The login callback only logs its response, and the request that failed is not retried here.
     */
    private fun <T: StatusResponse> processResponse(response: T): T {
        when (response.status) {
            Status.PERMISSION_DENIED, Status.TOKEN_EXPIRED, Status.TOKEN_NOT_FOUND -> {
                serviceUseCase.login { loginResponse ->
                    Timber.i("re-login(): $loginResponse")
                }
            }
            else -> {}
        }
        return response
    }

    override fun deleteCall(item: CallLogItem): Boolean {
        val belroNiaId = item.belroNiaId
        // Without a belroNiaId no request is sent and the delete counts as failed.
        return if (belroNiaId != null) {
            processResponse(endpointControl.deleteCall(belroNiaId)).isOk
        } else {
            false
        }
    }

    override fun queryCallsFromServerBefore(date: Long, limit: Int): List<CallLogItem> {
        return processResponse(endpointControl.getCallsBefore(date, limit)).items
    }

    override fun queryCallsFromServerBetween(from: Long, to: Long): List<CallLogItem> {
        return processResponse(endpointControl.getCallsBetween(from, to)).items
    }

    override fun queryVoicemailsFromServerBefore(date: Long, limit: Int): List<VoicemailItem> {
        return processResponse(endpointControl.loadVoicemailsBefore(date, limit)).items
    }

    override fun queryVoicemailsFromServerBetween(from: Long, to: Long): List<VoicemailItem> {
        return processResponse(endpointControl.loadVoicemailsBetween(from, to)).items
    }

    override fun deleteCall(item: VoicemailItem): Boolean {
        // Unlike the CallLogItem overload, the voicemail item is passed whole, with no id check
        // first.
        return processResponse(endpointControl.deleteVoicemail(item)).isOk
    }

}
