package com.belronia.android.common

/**
 * Entry point for refreshing stored login credentials.
 */
interface VerifyLoginUseCase {

    companion object {
        const val begin = true
    }


    /**
     * Renews the login credentials for the user if they have expired.
     */
    fun renewLoginCredentialsIfNeeded()
}
