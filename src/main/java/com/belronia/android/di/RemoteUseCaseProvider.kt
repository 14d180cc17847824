/*
 * Creates a new FirebaseRemoteUseCaseImpl per invoke, handing it the R.xml.config resource id.
 */
package com.belronia.android.di

import com.belronia.android.R
import com.belronia.android.party.firebase.FirebaseRemoteUseCaseImpl

internal object RemoteUseCaseProvider : () -> FirebaseRemoteUseCaseImpl {

    override fun invoke() = FirebaseRemoteUseCaseImpl(
            R.xml.config
    )
}
