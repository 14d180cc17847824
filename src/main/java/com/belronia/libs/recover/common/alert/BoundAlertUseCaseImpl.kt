/*
 * Ties the alert dialogs to an activity, so every tracked dialog is dismissed when that activity
 * is destroyed.
 */
package com.belronia.libs.recover.common.alert

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class BoundAlertUseCaseImpl(
    activity: AppCompatActivity
) : BoundAlertUseCase, AlertUseCaseImpl(activity), LifecycleObserver {

    /**
     * Registering in init starts observing as soon as the object exists.
     */
    init {
        activity.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        clearDialogs()
    }

}
