/*
 * Stores view listeners in a plain set and adds, removes or clears them directly, with no locking.
 */
package com.belronia.libs.recover.common.observable

import java.util.Collections

abstract class ObservableViewMvcImpl<ListenerType> : ViewMvcImpl(), ObservableViewMvc<ListenerType> {
    private val mListeners = HashSet<ListenerType>()

    /**
     * The returned view reads the live set, so registering or clearing while iterating it can
     * throw ConcurrentModificationException.
     */
    val listeners // not synchronized
            : Set<ListenerType>
        get() = Collections.unmodifiableSet(mListeners)

    override fun registerListener(listener: ListenerType) {
        mListeners.add(listener)
    }

    override fun unregisterListener(listener: ListenerType) {
        mListeners.remove(listener)
    }

    override fun unregisterListeners() {
        mListeners.clear()
    }
}
