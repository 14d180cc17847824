/*
 * Computes a value on first access and caches it. It registers with the given lifecycle so the
 * cached value is dropped when ON_DESTROY arrives.
 */
package com.belronia.libs.recover.common.wrapper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class LifecycleLazy<T> constructor(lifecycle: Lifecycle, initializer: () -> T) : Lazy<T>, LifecycleObserver {
    private val initializer: () -> T
    override val value: T
        get() {
            // A private sentinel marks the unset state, so an initializer that returns null still
            // counts as initialized.
            if (_value === UNINITIALIZEDVALUE) {
                _value = initializer()
            }

            return _value as T
        }

    private var _value: Any? = null

    init {
        this.initializer = initializer
        lifecycle.addObserver(this)
        _value = UNINITIALIZEDVALUE
    }

    override fun isInitialized(): Boolean = _value !== UNINITIALIZEDVALUE

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // This stores null rather than the sentinel, so reads after destroy return null and do not
        // rerun the initializer.
        _value = null
    }

    private object UNINITIALIZEDVALUE
}
