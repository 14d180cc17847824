/*
 * Defines logging of named events and errors, with a helper that shortens text to its last
 * characters.
 */
package com.belronia.libs.recover.party.events

interface EventsUseCase {

    fun logEvent(name: String, vararg args: Any?)

    fun logError(name: String?, error: Throwable)

    fun logError(name: String?, reason: String?, error: Throwable? = null)

    companion object {
        /** Keeps only the last four characters of the given text. */
        fun terse(action: String?) =
            when {
                // Null becomes empty, "ABCDEF" becomes "CDEF" and "ABC" is returned unchanged.
                action == null -> ""
                action.length <= 4 -> action
                else -> action.substring(action.length - 4)
            }
    }


}
