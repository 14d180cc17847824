/*
 * Adds listener registration, single removal and clearing of all listeners to a view wrapper.
 */
package com.belronia.libs.recover.common.observable

interface ObservableViewMvc<ListenerType> : ViewMvc {
    fun registerListener(listener: ListenerType)
    fun unregisterListener(listener: ListenerType)
    fun unregisterListeners()
}
