/*
 * Keeps listeners in a set guarded by the instance lock. Readers get a copied snapshot, so later
 * registrations never change a set already handed out.
 */
package com.belronia.libs.recover.common.observable

import java.util.Collections

abstract class BaseObservableImpl<ListenerType> : BaseObservable<ListenerType> {
    private val _listeners = HashSet<ListenerType>()

    val listeners: Set<ListenerType>@Synchronized get() = Collections.unmodifiableSet(HashSet(_listeners))

    @Synchronized
    override fun registerListener(listener: ListenerType) {
        // Removing first swaps in the new instance when an equal listener exists, because
        // HashSet.add would keep the old one.
        _listeners.remove(listener)
        _listeners.add(listener)
    }

    @Synchronized
    override fun unregisterListener(listener: ListenerType) {
        _listeners.remove(listener)
    }
}
