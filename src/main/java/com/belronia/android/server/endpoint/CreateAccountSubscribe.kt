package com.belronia.android.server.endpoint

import com.belronia.android.party.firebase.FirebaseAuthUseCase
import com.belronia.android.server.endpoint.data.AccountResponse
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusThrowable

import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.core.SingleOnSubscribe

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CreateAccountSubscribe(
    private val service: ServiceUseCaseImpl
) : SingleOnSubscribe<AccountResponse> {

    override fun subscribe(emitter: SingleEmitter<AccountResponse>) {
        service.firebaseAuthUseCase
            .requestAuthToken { response: FirebaseAuthUseCase.TokenResponse ->
                response.error
                    ?.also { emitter.onError(StatusThrowable(Status.ERROR(it))) }
                    ?: run {
                        response.token
                            ?.also { token ->
                                GlobalScope.launch {
                                    service.endpointControl.createAccount(token)
                                        .also { accountResponse ->
                                            if (accountResponse.status == Status.OK) {
                                                emitter.onSuccess(accountResponse)
                                            } else {
                                                emitter.onError(StatusThrowable(accountResponse.status))
                                            }
                                        }
                                }
                            }
                            ?: run { emitter.onError(StatusThrowable(Status.INVALID_TOKEN)) }
                    }
            }
    }

}
