/*
 * Declares the app's analytics contract: logging errors, logging events as typed EventData or as a
 * name with loose parameters, and setting the user id and lite-version user property.
 */
package com.belronia.android.party.firebase

import com.belronia.android.party.events.EventData

interface FirebaseAnalyticsUseCase {

    fun logError(message: String?, throwable: Throwable)
    fun logError(message: String?, details: String?, throwable: Throwable?)
    fun logEvent(eventName: String, vararg params: Any?)
    fun logEvent(event: EventData)

    fun setUserId(id: String?)
    fun setLiteVersion(isLite: Boolean)
}
