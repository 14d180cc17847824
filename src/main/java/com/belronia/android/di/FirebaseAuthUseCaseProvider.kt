/*
 * Singleton function object returning a new FirebaseAuthUseCaseImpl on each invoke.
 */
package com.belronia.android.di

import com.belronia.android.party.firebase.FirebaseAuthUseCaseImpl

internal object FirebaseAuthUseCaseProvider : () -> FirebaseAuthUseCaseImpl {

    override fun invoke() = FirebaseAuthUseCaseImpl()
}
