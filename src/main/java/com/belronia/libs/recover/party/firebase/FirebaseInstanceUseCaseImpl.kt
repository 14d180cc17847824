/*
 * Initializes Firebase, requests the instance token asynchronously, and on success hands the token
 * to the listener before starting remote config subscription through the injected
 * FirebaseRemoteUseCase; a failed task calls onError instead. Deleting the instance ID runs on the
 * IO dispatcher in GlobalScope and logs any exception rather than throwing it.
 */
package com.belronia.libs.recover.party.firebase

import android.content.Context

import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class FirebaseInstanceUseCaseImpl(
        context: Context,
        private val remoteUseCase: FirebaseRemoteUseCase): FirebaseInstanceUseCase {

    private val context = context

    override fun deleteInstanceId() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    override fun init(listener: FirebaseInstanceUseCase.Listener) {
        FirebaseApp.initializeApp(context)
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    listener.onError()
                    return@addOnCompleteListener
                }
                // A successful task with a null result or null token calls neither listener method
                // nor subscribe.
                task.result?.token?.let {
                    listener.onComplete(it)
                    remoteUseCase.subscribe()
                }
            }
    }

}
