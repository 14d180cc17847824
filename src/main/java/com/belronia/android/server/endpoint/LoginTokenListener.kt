package com.belronia.android.server.endpoint

import com.belronia.android.party.firebase.FirebaseAuthUseCase
import com.belronia.android.server.endpoint.data.LoginResponse
import com.belronia.android.server.endpoint.data.Status

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LoginTokenListener(
    private val impl: ServiceUseCaseImpl,
    private val listener: (response: LoginResponse) -> Unit
) : (FirebaseAuthUseCase.TokenResponse) -> Unit {
    override fun invoke(response: FirebaseAuthUseCase.TokenResponse) {
        val error = response.error
        // A token error takes precedence and is reported as Status.ERROR, even if a token is also
        // present.
        if (error != null) {
            listener(LoginResponse(Status.ERROR(error)))
        } else {
            val token = response.token
            // Login runs in a GlobalScope coroutine, so the listener gets its result
            // asynchronously, after invoke returns.
            if (token == null || GlobalScope.launch {
                    listener(impl.endpointControl.login(token))
                } == null) {
                listener(LoginResponse(Status.INVALID_TOKEN))
            }
        }
    }
}
