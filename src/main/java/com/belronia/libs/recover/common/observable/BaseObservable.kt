/*
 * Declares the contract for adding and removing listeners of a given type.
 */
package com.belronia.libs.recover.common.observable

interface BaseObservable<ListenerType> {
    fun registerListener(listener: ListenerType)
    fun unregisterListener(listener: ListenerType)
}
