/*
 * Declares the current user's phone number and photo URL, plus an asynchronous token request
 * reporting token, expiry or error.
 */
package com.belronia.android.party.firebase

interface FirebaseAuthUseCase {

    val phoneNumber: String?

    val photoUrl: String?

    fun requestAuthToken(listener: (TokenResponse) -> Unit)

    data class TokenResponse(val token: String? = null,
                             val expiry: Long = 0,
                             val error: String? = null)
}
