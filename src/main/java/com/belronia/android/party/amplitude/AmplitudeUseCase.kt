/*
 * Sends app events and the user id to the Amplitude analytics service.
 */
package com.belronia.android.party.amplitude

import com.belronia.android.party.events.EventData

interface AmplitudeUseCase {

    fun init()

    fun logEvent(event: EventData)

    fun setUserId(userId: String?)

}
