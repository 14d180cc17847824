/*
 * Ties an ImageCacheImpl to an activity's lifecycle: the constructor registers it as an observer,
 * and the cache is cleared when the activity is destroyed.
 */
package com.belronia.android.common.picture

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class BoundImageCacheImpl(context: AppCompatActivity) : ImageCacheImpl(context), LifecycleObserver
{
    init {
        context.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy()
    {
        clear()
    }


}
