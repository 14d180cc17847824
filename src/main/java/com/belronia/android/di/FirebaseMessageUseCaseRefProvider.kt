/*
 * Returns a Ref that reads root.firebaseMessageUseCase each time the Ref is invoked, not upfront.
 */
package com.belronia.android.di

import com.belronia.android.party.firebase.gcm.FirebaseMessageUseCase

internal class FirebaseMessageUseCaseRefProvider(
        private val root: ComponentRoot
) : () -> Ref<FirebaseMessageUseCase> {

    override fun invoke() = Ref { root.firebaseMessageUseCase }
}
