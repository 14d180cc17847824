/*
 * Gives a Service its own lifecycle so lifecycle-aware observers can attach to it. onCreate builds
 * the registry and moves it straight to started, and onDestroy moves it to destroyed.
 */
package com.belronia.android.ui.base

import android.app.Service
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

abstract class BaseService : Service() , LifecycleOwner{
    /**
     * Created in onCreate, so calling getLifecycle before then throws because this lateinit field
     * is still unset.
     */
    private lateinit var lifecycleRegistry: LifecycleRegistry

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    override fun onCreate() {
        super.onCreate()
        lifecycleRegistry = LifecycleRegistry(this)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

}
