/*
 * Binds the inherited call-command sender to an activity. It always passes "#" along with the
 * command and the caller's request code.
 */
package com.belronia.libs.recover.device.dialer

import androidx.appcompat.app.AppCompatActivity

import com.belronia.libs.recover.party.events.EventsUseCase

class BoundCallUseCaseImpl(activity: AppCompatActivity, events: EventsUseCase)
    : CallUseCaseImpl(activity, events), BoundCallUseCase {
    override fun sendCallCommand(command: String, code: Int) {
        sendCallCommand(command, "#", code)
    }
}
