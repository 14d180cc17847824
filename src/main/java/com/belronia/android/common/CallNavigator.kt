/*
 * Declares the call-flow navigation contract: keeping, restoring and clearing the pending
 * screening-call intent, reacting to connect, disconnect and conference updates, building Intents
 * for the connected, screener, answer and hang-up screens, and forwarding hold, screener and
 * stored call actions. Most parameters are nullable, so implementations must handle missing ids
 * and events.
 */
package com.belronia.android.common

import android.content.Context
import android.content.Intent
import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.data.CallAction
import com.belronia.android.event.ScreenerTextEvent
import com.belronia.android.event.TwilioCallEvent
import com.belronia.android.ui.call.screener.ScreenerController

interface CallNavigator {

    fun screeningCallSetIntent(intent: Intent?)

    /**
     * Returns a Boolean result of bringing up the current screening call.
     */
    fun screeningCallBringUpCurrent(context: Context): Boolean

    fun screeningCallClear()

    fun disconnected(call: TwilioCall)

    /**
     * Three disconnect overloads: by call object, with no arguments, or by nullable id and caller.
     */
    fun disconnected()

    fun disconnected(callId: String?, from: String?)

    fun conferenceConnect(conferenceId: String?, callId: String?)

    fun conferenceEnd(conferenceId: String?, callId: String?, status: String?)

    fun conferenceEvent(conferenceId: String?, callId: String?, event: String?)

    fun connected(type: TwilioCallEvent.Type, callId: String?, from: String?)

    fun getConnectedIntent(callId: String?): Intent

    fun getScreenerIntent(params: ScreenerController.Params?): Intent

    fun getAnswerIntent(callId: String?): Intent

    fun getConnectedHangupIntent(): Intent

    fun confirmHoldAction(call: TwilioCall)

    fun screenerConfirmAction(call: TwilioCall)

    fun screenerTextEvent(event: ScreenerTextEvent?)

    fun screenerRepeatThat(callId: String?)

    fun screenerShow(action: CallAction?)

    fun storeAction(action: CallAction?)
}
