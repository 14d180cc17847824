/*
 * Declares a logout that reports its outcome through a nullable-string callback.
 */
package com.belronia.android.common

interface LogoutUseCase {
    fun logout(onDone: (String?) -> Unit)
}
