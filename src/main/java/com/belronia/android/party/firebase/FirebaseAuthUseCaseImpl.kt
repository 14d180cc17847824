package com.belronia.android.party.firebase

import com.google.firebase.auth.FirebaseAuth
import timber.log.Timber

class FirebaseAuthUseCaseImpl : FirebaseAuthUseCase {

    private fun getFirebaseAuth() = FirebaseAuth.getInstance()

    override val phoneNumber: String?
        get() {
        return getFirebaseAuth().currentUser?.phoneNumber
    }

    override val photoUrl: String?
        get() {
        getFirebaseAuth().currentUser?.run {
            // For accounts linked to Facebook, the Graph picture URL is built from that provider's
            // uid. Other accounts use photoUrl.
            return if (providerData.any { it.providerId == "facebook.com" }) {
                val uid = providerData.find { it.providerId == "facebook.com" }!!.uid
                "https://graph.facebook.com/$uid/picture?height=400"
            } else {
                photoUrl?.toString()
            }
        }

        // Returned when no user is signed in.
        return null
    }

    override fun requestAuthToken(listener: (TokenResponse) -> Unit) {
        // The first attempt does not force a refresh. On any error it retries once with a forced
        // refresh, and that second result is passed on unchanged.
        requestAuthToken(false) { tokenResponse ->
            tokenResponse.error?.run {
                Timber.e("requestAuthToken, failure=$this. Trying refresh...")
                requestAuthToken(true) {
                    listener(it)
                }
            } ?: listener(tokenResponse)
        }
    }

    private fun requestAuthToken(refresh: Boolean,
                                 listener: (TokenResponse) -> Unit) {
        // With no signed-in user the listener is called at once with an error.
        getFirebaseAuth().currentUser?.getIdToken(refresh)?.apply {
            addOnFailureListener {
                listener(TokenResponse(null, 0, it.message ?: "failure"))
            }
        }?.addOnSuccessListener {
            it.token?.apply {
                listener(TokenResponse(this, it.expirationTimestamp, null))
            } ?: listener(TokenResponse(null, 0, "null token from successful response"))
        } ?: listener(TokenResponse(null, 0, "could not get token from successful response"))
    }
}
