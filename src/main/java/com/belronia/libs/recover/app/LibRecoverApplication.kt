package com.belronia.libs.recover.app

import android.app.Application
import com.belronia.libs.recover.di.ComponentRoot
import timber.log.Timber

/**
 * Base application class that holds the root DI component.
 * Inherit your module's Application class from this.
 *
 * @property componentRootRecover Lazy root dependency component that provides DI dependencies
 */
open class LibRecoverApplication : Application() {
    /**
     * Built on first access rather than with the Application, and Kotlin's default lazy mode is
     * synchronized, so threads racing here share a single ComponentRoot.
     */
    val componentRootRecover: ComponentRoot by lazy { ComponentRoot(this) }

    /**
     * Plants the Timber debug tree.
     */
    override fun onCreate() {
        super.onCreate()
        // Timber drops log calls made while no tree is planted, so earlier logging in this process
        // is lost.
        Timber.plant(Timber.DebugTree())
    }
}
