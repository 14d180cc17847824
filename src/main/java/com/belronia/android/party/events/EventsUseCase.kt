/*
 * Extends the library's events contract with typed event logging, user and lite-version flags, and
 * trace controls; terse delegates to the library's own helper.
 */
package com.belronia.android.party.events

import com.belronia.libs.recover.party.events.EventsUseCase as LibEventsUseCase

interface EventsUseCase : LibEventsUseCase {
    fun logEvent(event: EventData)
    fun setFree(free: Boolean)
    fun setUserId(userId: String?)
    fun logTrace(message: String)
    fun logTraceError(message: String)
    fun logVerboseError(message: String)
    fun setTracingEnabled(enabled: Boolean)

    companion object {
        fun terse(text: String): String {
            return LibEventsUseCase.terse(text)
        }
    }
}
