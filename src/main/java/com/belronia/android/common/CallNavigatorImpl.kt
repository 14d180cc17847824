/*
 * Implements CallNavigator by turning call and conference callbacks into TwilioCallEvent,
 * TwilioConfirmEvent and screener events on the default EventBus, clearing call notifications on
 * the end paths, and building or launching screener and connected activities. Two pieces of state
 * live between calls: an action from storeAction that confirmHoldAction uses only within a ten
 * second window, and a screening intent that screeningCallBringUpCurrent restores until
 * screeningCallClear drops it. So storeAction must run shortly before confirmHoldAction, and
 * screeningCallSetIntent before screeningCallBringUpCurrent.
 */
package com.belronia.android.common

import android.content.Context
import android.content.Intent

import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.call.ui.bubble.BubblesUseCase
import com.belronia.android.data.CallAction
import com.belronia.android.data.CustomCallAction
import com.belronia.android.event.ScreenerRepeatEvent
import com.belronia.android.event.ScreenerTextEvent
import com.belronia.android.event.TwilioCallEvent
import com.belronia.android.event.TwilioConfirmEvent
import com.belronia.android.party.firebase.gcm.debug.ScriptManager
import com.belronia.android.server.BelroNiaService
import com.belronia.android.server.notification.NotificationUseCase
import com.belronia.android.ui.call.connected.ConnectedActivity
import com.belronia.android.ui.call.screener.ScreenerActivity
import com.belronia.android.ui.call.screener.ScreenerController

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class CallNavigatorImpl(
    private val context: Context,
    private val notificationUseCase: NotificationUseCase,
    private val scriptManager: ScriptManager,
    private val bubblesUseCase: BubblesUseCase
) : CallNavigator {
    /**
     * Kept only in memory; each set call replaces it, and it is null until set and again after
     * screeningCallClear.
     */
    private var currentScreeningIntent: Intent? = null
    private var storedAction: CallAction? = null
    /**
     * Zero until storeAction runs, so the elapsed time since the epoch far exceeds the window and
     * timedStoredAction yields null.
     */
    private var storedActionTime: Long = 0

    // The stored action is only valid for a short window after it was stored
    private val timedStoredAction: CallAction?
        get() = if (System.currentTimeMillis() - storedActionTime < STORED_CALL_ACTION_WINDOW)
            /**
             * For example, an action stored at 1000 ms and read at 9999 ms has 8999 elapsed, which
             * is under 10000, so it is returned; read at 11000 ms the gap is exactly 10000, which
             * is not less, so null.
             */
            storedAction
        else null


    override fun disconnected(twilioCall: TwilioCall) =
        disconnected(twilioCall.callSid, contact = twilioCall.contact)

    /**
     * The notification for this contact is cleared before the END event is posted, and the event
     * carries the call ID and contact as given, possibly null.
     */
    override fun disconnected(callId: String?, contact: String?) {
        Timber.d("end($callId)")
        notificationUseCase.clearCallNotifications(contact)
        post(TwilioCallEvent(TwilioCallEvent.Type.END).also {
            it.callId = callId
            it.contact = contact
        })
    }

    /**
     * Clears the general call notification and posts an END event with no call ID, contact or
     * conference name set.
     */
    override fun disconnected() {
        notificationUseCase.clearCallNotification()
        post(TwilioCallEvent(TwilioCallEvent.Type.END))
    }

    override fun conferenceEvent(eventName: String?, conferenceName: String?, contact: String?) {
        Timber.d("conferenceEvent($eventName, $conferenceName)")
        post(TwilioCallEvent(TwilioCallEvent.Type.EVENT).also {
            it.conferenceName = conferenceName
            it.contact = contact
            it.name = eventName
        })
    }

    /**
     * The general notification is always cleared and the per-contact one only when contact is
     * non-null; the END event carries all three values even if null.
     */
    override fun conferenceEnd(conferenceName: String?, call_id: String?, contact: String?) {
        Timber.d("conferenceEnd($call_id, $conferenceName)")
        notificationUseCase.clearCallNotification()
        if (contact != null)
            notificationUseCase.clearCallNotification(contact)
        post(TwilioCallEvent(TwilioCallEvent.Type.END).also {
            it.callId = call_id
            it.contact = contact
            it.conferenceName = conferenceName
        })
    }

    override fun conferenceConnect(number: String?, conferenceName: String?) {
        Timber.d("TwilioIncomingCallActivity.conferenceConnect($number, $conferenceName)")
        post(TwilioCallEvent(TwilioCallEvent.Type.CONNECT).also {
            it.number = number
            it.conferenceName = conferenceName
        })
    }

    /**
     * Null or any action that is not a CustomCallAction is ignored; otherwise bubbles or
     * ScreenerActivity are chosen by shouldUseOurBubbles, and the screener script runs in both
     * cases.
     */
    override fun screenerShow(action: CallAction?) {
        if (action is CustomCallAction) {
            if (bubblesUseCase.shouldUseOurBubbles) {
                bubblesUseCase.show(action)
            } else {
                ScreenerActivity.newInstance(context, action)
            }
            scriptManager.runScreenerScriptIfEmulator(action.id, action.number)
        }
    }

    /**
     * A null params is replaced by a default Params instance.
     */
    override fun getScreenerIntent(params: ScreenerController.Params?) =
        ScreenerActivity.getIntent(context, params ?: ScreenerController.Params())

    override fun getAnswerIntent(contact: String?) = ConnectedActivity.getAnswerIntent(context, contact)

    override fun getConnectedIntent(from: String?) = ConnectedActivity.getIntent(context, null, from)

    override fun getConnectedHangupIntent() = ConnectedActivity.getHangupIntent(context)

    private fun newInstanceHold(context: Context, contact: String, action: CallAction) {
        ConnectedActivity.newInstance(context, action, contact)
    }

    /**
     * Opens the connected activity only when an action was stored within the window; the action is
     * not cleared, so a second call inside the window opens it again.
     */
    override fun confirmHoldAction(twilioCall: TwilioCall) {
        timedStoredAction?.let { action ->
            newInstanceHold(context, twilioCall.contact, action)
        }
    }

    /**
     * The caller chooses the event type; no contact is set on this event.
     */
    override fun connected(connectedType: TwilioCallEvent.Type, call_id: String?, number: String?) {
        Timber.d("connected($connectedType, $number, $call_id)")
        post(TwilioCallEvent(connectedType).also {
            it.callId = call_id
            it.number = number
        })
    }

    /**
     * Storing null also refreshes the time, and timedStoredAction then yields null anyway.
     */
    override fun storeAction(action: CallAction?) {
        storedAction = action
        storedActionTime = System.currentTimeMillis()
    }

    override fun screenerRepeatThat(from: String?) {
        EventBus.getDefault().post(ScreenerRepeatEvent(from))
    }

    /**
     * A null params posts nothing.
     */
    override fun screenerTextEvent(params: ScreenerTextEvent?) {
        params?.let { EventBus.getDefault().post(it) }
    }

    override fun screeningCallSetIntent(intent: Intent?) {
        currentScreeningIntent = intent
    }

    override fun screeningCallClear() {
        currentScreeningIntent = null
        BelroNiaService.clearCallNotification(context)
    }

    /**
     * Returns true only when an intent is stored and restore does not throw; any exception is
     * swallowed and gives false, and the stored intent is kept in both cases.
     */
    override fun screeningCallBringUpCurrent(context: Context): Boolean {
        return currentScreeningIntent?.let { intent ->
            try {
                ScreenerActivity.restore(context, intent)
                return true
            } catch (e: Exception) {
            }
            null
        } ?: false
    }

    override fun screenerConfirmAction(twilioCall: TwilioCall) {
        post(TwilioConfirmEvent(twilioCall))
    }

    private fun post(event: TwilioCallEvent) {
        EventBus.getDefault().post(event)
    }

    private fun post(event: TwilioConfirmEvent) {
        EventBus.getDefault().post(event)
    }

    companion object {
        /**
         * Ten seconds, that is 10000 ms.
         */
        private val STORED_CALL_ACTION_WINDOW = TimeUnit.SECONDS.toMillis(10)
    }
}
