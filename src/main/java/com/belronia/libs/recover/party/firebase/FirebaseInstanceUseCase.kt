/*
 * Token retrieval reported through a listener, plus instance ID deletion.
 */
package com.belronia.libs.recover.party.firebase

interface FirebaseInstanceUseCase {
    fun init(listener: Listener)

    interface Listener {
        fun onComplete(token: String)

        fun onError()
    }

    fun deleteInstanceId()
}
