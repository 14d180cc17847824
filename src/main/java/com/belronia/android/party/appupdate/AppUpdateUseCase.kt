/*
 * Contract for in-app updates: check whether an update is available, start a flexible update,
 * forward activity results, finish by restarting, and tell listeners of each install state change.
 */
package com.belronia.android.party.appupdate

import android.content.Intent
import com.belronia.libs.recover.common.observable.BaseObservable
import com.google.android.play.core.install.InstallState

interface AppUpdateUseCase : BaseObservable<AppUpdateUseCase.Listener> {
    fun onUpdate()
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun unregister()
    fun restart()
    fun registerAndCheckUpdates(listener: (Boolean) -> Unit)

    interface Listener {
        fun onStateUpdated(state: InstallState)
    }
}
