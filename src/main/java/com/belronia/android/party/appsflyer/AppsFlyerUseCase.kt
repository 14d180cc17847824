/*
 * Contract for an attribution tracker: start it, send events, and pass on the user id and
 * uninstall token.
 */
package com.belronia.android.party.appsflyer

import com.belronia.android.party.events.EventData

interface AppsFlyerUseCase {
    fun init()
    fun logEvent(event: EventData)
    fun setUserId(userId: String?)
    fun updateServerUninstallToken(token: String)
}
