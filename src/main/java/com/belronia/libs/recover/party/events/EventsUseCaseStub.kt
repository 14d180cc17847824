/*
 * Writes events to Timber at verbose level and errors at error level, joining any arguments into
 * one line.
 */
package com.belronia.libs.recover.party.events

import timber.log.Timber

/** Stub of App Event logger that only writes to Timber. */
class EventsUseCaseStub : EventsUseCase {
    private fun getArgs(vararg args: Any?) =
        when {
            // With no arguments nothing is appended, while logEvent("x", 1, null) logs
            // "AppEventStub x : 1, null".
            args.isEmpty() -> ""
            else -> ": ".plus(args.joinToString(", "))
        }

    override fun logEvent(name: String, vararg args: Any?) {
        Timber.v("AppEventStub $name ${getArgs(*args)}")
    }

    override fun logError(name: String?, error: Throwable) {
        // Only the throwable's message is written, not its trace.
        Timber.e("AppEventStub.logError($name) stack=${error.message}")
    }

    override fun logError(name: String?, reason: String?, error: Throwable?) {
        Timber.e("AppEventStub.logError($name, $reason) stack=${error?.message}")
    }
}
