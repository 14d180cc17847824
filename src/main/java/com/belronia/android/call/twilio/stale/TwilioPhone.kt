/*
 * Manages outgoing Twilio Voice conference calls and ties them to device audio routing, call
 * bubbles and navigation events; incoming invites are only logged. Call state lives in companion
 * collections that every instance shares: currentCalls holds live calls in insertion order,
 * lastCalls keeps a history used for lookups by sid, and callSidContactsMap maps call sids to
 * contacts. Nearly every query first runs checkCalls, which prunes entries that have neither a
 * Call nor an invite. Adding the first live call runs onCallStarted, which saves the speaker state
 * and takes audio focus; emptying the live set runs onCallFinished, which restores them.
 * connectToConference starts a call, OutgoingCallListener registers it on connect and removes it
 * on disconnect, and server conference events and cancelled invites reach the same removal path
 * through handleConferenceEvent and handleDisconnect.
 */
package com.belronia.android.call.twilio.stale

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import androidx.collection.ArrayMap
import androidx.collection.ArraySet
import com.belronia.android.R
import com.belronia.android.call.twilio.TwilioUseCaseImpl
import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.call.twilio.endpoint.TwilioVoiceImpl
import com.belronia.android.call.ui.bubble.BubblesUseCase
import com.belronia.android.common.CallNavigator
import com.belronia.android.event.TwilioCallEvent
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.ui.main.BelroNiaMainActivity
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.twilio.voice.AudioCodec
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.ConnectOptions
import com.twilio.voice.MessageListener
import com.twilio.voice.OpusCodec
import com.twilio.voice.Voice
import java.lang.ref.WeakReference
import java.util.UUID
import org.json.JSONArray
import timber.log.Timber

/**
 * twilio
 */
class TwilioPhone(private val context: Context, private val callNavigator: CallNavigator, private val twilioVoice: TwilioVoiceImpl, private val twilioUseCase: TwilioUseCaseImpl, private val bubblesUseCase: BubblesUseCase, private val events: EventsUseCase, private val preferenceUseCase: PreferenceUseCase) : MessageListener {

    private val audioManager: AudioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    private val belroNiaClient: BelroNiaClient by lazy { BelroNiaClient.getInstance() }
    /**
     * The focus request currently held. It is kept because abandonAudioFocusRequest needs the same
     * request object that was granted.
     */
    private var currentAudioFocus: AudioFocusRequest? = null
    /**
     * Fallback for currentCall when no live entry holds a Call; being weak, it can read null once
     * the Call is collected.
     */
    private var currentCallWeakReference: WeakReference<Call>? = null
    /**
     * Speaker state captured in onCallStarted and restored in onCallFinished.
     */
    private var savedSpeaker: Boolean = false

    /**
     * Reuses the live entry for this contact when one exists, clearing its invite and attaching
     * the new Call; otherwise it creates an entry and registers it through addCallDetails, which
     * may trigger onCallStarted. A null Call returns null without touching any state.
     */
    private fun addCall(twilioCall: Call?, contact: String?): TwilioCall? {
        if (twilioCall == null) return null
        Timber.w("#twilio_call added call: ${twilioCall.sid}")

        // This lookup searches only currentCalls, so an ended call for the same contact is not
        // reused.
        var call = getCallDetailsByContact(contact)
        if (call == null) {
            call = TwilioCall(twilioCall, contact)
            addCallDetails(call)
        } else {
            call.callInvite = null
            call.call = twilioCall
        }

        // addCallDetails has already appended a new entry to lastCalls; the contains check in
        // addToLastCalls keeps it from being added twice.
        addToLastCalls(call)
        setCurrentCall(twilioCall)

        return call
    }

    /**
     * Once ten or more entries are held, the oldest is dropped before the add, even when the call
     * is already present. For example, with ten entries and a call that is already listed, one
     * entry is dropped and nothing is added, leaving nine.
     */
    @Synchronized private fun addToLastCalls(call: TwilioCall?) {
        if (call == null) return

        synchronized(lastCalls) {
            if (lastCalls.size >= 10) {
                val iterator = lastCalls.iterator()
                iterator.next()
                iterator.remove()
            }
            if(!lastCalls.contains(call)) lastCalls.add(call)
        }
    }

    /**
     * A call whose sid is still empty more than 10000 ms after creation has its Call and invite
     * cleared, so it is removed below even when on hold. Other held calls are skipped, and every
     * remaining entry is removed when it has neither a Call nor an invite.
     */
    private fun checkCalls() {
        if (currentCalls.isEmpty()) return

        synchronized(currentCalls) {
            val iterator = currentCalls.iterator()
            while (iterator.hasNext()) {
                val call: TwilioCall? = iterator.next()
                if (call == null) {
                    iterator.remove()
                    continue
                }

                if (Utils.isEmpty(call.callSid) && System.currentTimeMillis() - call.created > 10000) {
                    Timber.w("call doesn't have twilio call sid yet?")
                    call.call = null
                    call.callInvite = null
                } else if (call.isOnHold) {
                    continue
                }

                if (call.call == null && call.callInvite == null) {
                    Timber.w("#twilio_call check removed call: %s", call.contact)

                    val contact = call.contact
                    hideBubble(contact)

                    iterator.remove()
                }
            }

            // The early return above means this fires only when the pass itself emptied a
            // non-empty set.
            if (currentCalls.isEmpty()) onCallFinished()
        }
    }

    /**
     * Any stored bitrate outside 8001..50999, including the default 0, falls back to OpusCodec(0).
     * For example, 32000 gives OpusCodec(32000) and 8000 gives OpusCodec(0).
     */
    private fun getAudioCodecs(): List<AudioCodec> {
        val bitrate: Long = preferenceUseCase.getLongSharedPreference("bit_rate", 0L)

        return if (bitrate < 8001 || bitrate > 50999) listOf(OpusCodec(0))
        else listOf(OpusCodec(bitrate.toInt()))
    }

    /**
     * Searches currentCalls, unlike the sid-based lookups, which search lastCalls and so can
     * return calls that have already ended.
     */
    private fun getCallDetailsByConference(conferenceName: String?): TwilioCall? {
        checkCalls()
        if (Utils.isEmpty(conferenceName)) return null

        for (call in currentCalls) {
            if (conferenceName == call.conferenceName) return call
        }

        return null
    }

    /**
     * Matches on parentCallSid across lastCalls, so it can find a call already removed from the
     * live set.
     */
    private fun getCallDetailsByParentCallSid(parentCallSid: String?): TwilioCall? {
        checkCalls()
        if (Utils.isEmpty(parentCallSid)) return null

        synchronized(lastCalls) {
            for (call in lastCalls) {
                if (parentCallSid == call.parentCallSid) return call
            }
        }

        return null
    }

    private fun hideBubble(contact: String) {
        if (Utils.isEmpty(contact)) return

        bubblesUseCase.hide(contact)
    }

    private fun isInitialized(): Boolean {
        return twilioVoice.initialized
    }

    /**
     * Reverses onCallStarted: stops bubbles, restores the saved speaker state, returns to normal
     * mode, stops Bluetooth SCO, abandons focus and clears the navigator's screening call.
     */
    private fun onCallFinished() {
        events.logTrace("TwilioPhone.onCallFinished()")

        bubblesUseCase.stop()

        audioManager.isSpeakerphoneOn = savedSpeaker
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.stopBluetoothSco()
        setAudioFocus(false)

        callNavigator.screeningCallClear()
    }

    /**
     * called when the first call is added to an empty call list
     */
    private fun onCallStarted() {
        events.logTrace("TwilioPhone.onCallStarted()")

        // Must be read before the speaker is switched off, or onCallFinished would restore the
        // wrong value.
        savedSpeaker = audioManager.isSpeakerphoneOn
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.startBluetoothSco()
        setAudioFocus(true)
    }

    /**
     * The preference is written before the request is made, so it records the state that was asked
     * for even if the request throws. Any Throwable is logged and swallowed, so an audio failure
     * never aborts the start or finish of a call.
     */
    private fun setAudioFocus(focus: Boolean) {
        try {
            preferenceUseCase.setSharedPreference("audio_focus", focus)
            if (focus) {
                // The earlier request is abandoned first, so at most one request is held at a
                // time.
                if (currentAudioFocus != null) {
                    audioManager.abandonAudioFocusRequest(currentAudioFocus!!)
                }
                val playbackAttributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                        .build()
                val focusRequest: AudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .build()

                // The grant result is ignored; the request is stored either way so that it can be
                // abandoned later.
                audioManager.requestAudioFocus(focusRequest)
                currentAudioFocus = focusRequest
            } else {
                if (currentAudioFocus != null) {
                    audioManager.abandonAudioFocusRequest(currentAudioFocus!!)
                }
                currentAudioFocus = null
            }
        } catch (t: Throwable) {
            events.logError("Twilio Set Focus", t)
        }
    }

    /**
     * Clearing the old reference does not affect the earlier Call itself; only this object stops
     * pointing to it.
     */
    private fun setCurrentCall(call: Call) {
        if (currentCallWeakReference != null) {
            currentCallWeakReference!!.clear()
        }

        currentCallWeakReference = WeakReference(call)
    }

    /**
     * Resolves each participant's call_id to a contact through callSidContactsMap. Ids that were
     * never assigned in onConnected are skipped, and repeated contacts collapse into a single
     * entry in the set.
     */
    private fun updateParticipants(call: TwilioCall, participants: JSONArray) {
        val contacts: MutableSet<String> = ArraySet()
        for (p in 0 until participants.length()) {
            val participant = participants.optJSONObject(p)
            val callId = participant.optString("call_id")
            if (callId != null) {
                val contact = getContactFromCallId(callId)
                if (contact != null) contacts.add(contact)
            }
        }

        call.setParticipants(contacts)
    }

    companion object {
        private const val TAG: String = "TwilioPhone"
        /**
         * Shared by all instances. Because this is a LinkedHashSet, iteration follows insertion
         * order, which lets getCallDetails return the earliest live call.
         */
        private val currentCalls: MutableSet<TwilioCall> = LinkedHashSet()
        private val lastCalls: MutableList<TwilioCall> = ArrayList()
        /**
         * Filled in onConnected with sid to dialed number, and read when resolving conference
         * participants.
         */
        private val callSidContactsMap: MutableMap<String, String> = ArrayMap()

        /**
         * An empty sid is logged and not stored.
         */
        private fun assignContactToCallId(callSid: String, contact: String) {
            if (Utils.isEmpty(callSid)) {
                Timber.w("assignContactToCallId: invalid call id for contact $contact")
                return
            }
            callSidContactsMap[callSid] = contact
        }

        private fun getContactFromCallId(callSid: String): String? {
            return callSidContactsMap[callSid]
        }
    }

    /**
     * Adds call details to the call list
     */
    fun addCallDetails(details: TwilioCall) {
        // Pruning first makes the empty check reflect only live calls, so onCallStarted runs
        // before the add when this is the first call. The direct append to lastCalls skips the
        // ten-entry trim in addToLastCalls.
        checkCalls()
        synchronized(currentCalls) {
            if (currentCalls.isEmpty()) onCallStarted()
            currentCalls.add(details)
            synchronized(lastCalls) { lastCalls.add(details) }
        }
    }

    /**
     * conference name should be a valid name of created conference
     */
    @Synchronized fun connectToConference(number: String?, conferenceName: String?): Boolean {
        if (Utils.isEmpty(number)) {
            Timber.d("Connecting to conference fail: no number")
            return false
        }
        if (Utils.isEmpty(conferenceName)) {
            Timber.d("Connecting to conference fail: no conference name")
            return false
        }

        if (!twilioVoice.initialized) {
            Timber.d("Connecting to conference fail: not initialized")
            // This starts registration, but the current attempt still fails.
            init(context)
            return false
        }

        if (!Utils.hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
            Timber.d("Connecting to conference fail: no permission")
            val intent = BelroNiaMainActivity.newIntent(context)
            intent.putExtra("record_audio_permission", true)
            // NEW_TASK is required because the stored context is not necessarily an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            return false
        }

        // When the wifi-only preference is set, a connection without Wi-Fi is refused.
        if (preferenceUseCase.getBooleanSharedPreference("wifi_only", false))
            if (!Utils.isWifiConnected(context)) {
                Timber.d("Connecting to conference fail: no wifi")
                UI.showLongToast(context, R.string.wifi_not_enabled)
                return false
            }

        val token = twilioUseCase.capabilityToken
        if (token == null || twilioUseCase.needsNewToken) {
            Timber.d("Connecting to conference fail: no token")
            twilioUseCase.createToken()
            return false
        }

        Timber.i("Connecting to conference %s", conferenceName)

        // These are sent to the Twilio application as custom connect parameters, and call_id gets
        // a fresh UUID on each attempt.
        val params: MutableMap<String, String?> = ArrayMap()
        params["conference"] = conferenceName
        params["account"] = Utils.getAccountId(context)
        params["music_only"] = "1"
        params["play_message"] = "0"
        params["play_music"] = "0"
        params["music"] = "0"
        params["call_id"] = UUID.randomUUID().toString()

        Utils.playStart(context.applicationContext)
        val connectOptions = ConnectOptions.Builder(token)
                .preferAudioCodecs(getAudioCodecs())
                .params(params)
                .build()

        Voice.connect(context, connectOptions, OutgoingCallListener(this, number, singleCall = true, conference = true))

        // The navigator is told immediately after connect is issued, before onConnected arrives.
        callNavigator.conferenceConnect(number!!, conferenceName!!)

        return true
    }

    /**
     * Bridges Call.Listener callbacks for one dialed number to TwilioPhone: a connect registers
     * the call, a failure or disconnect removes it, and reconnect states are forwarded to the
     * navigator with the same number.
     */
    private class OutgoingCallListener(private val twilioPhone: TwilioPhone, private val number: String?, singleCall: Boolean, private val conference: Boolean) : Call.Listener {

        /**
         * Held calls are left alone, and removal happens only when Twilio reports DISCONNECTED.
         * The contact comes from the TwilioCall fetched before deleteCall, so it is still
         * available after removal.
         */
        private fun disconnectCall(call: Call?, callException: CallException?) {
            if (call == null) return
            val twilioCall = twilioPhone.getCallDetailsByCallSid(call.sid)

            if (twilioCall != null && twilioCall.isOnHold) return
            if (call.state == Call.State.DISCONNECTED) {
                twilioPhone.events.logEvent("twilio_call_disconnected")
                twilioPhone.deleteCall(call)

                val contact = twilioCall?.contact

                twilioPhone.callNavigator.disconnected(call.sid, contact)
            }
        }

        /**
         * The error is shown as a toast when no activity is current, otherwise as a snackbar on
         * that activity.
         */
        override fun onConnectFailure(call: Call, e: CallException) {
            twilioPhone.events.logEvent("twilio_call_failed", "code", e.errorCode, "message", e.message)

            disconnectCall(call, e)
            if (UI.getCurrentActivity() == null)
                UI.showLongToast(twilioPhone.context, R.string.call_error)
            else
                UI.showSnackLong(UI.getCurrentActivity(), twilioPhone.context.getString(R.string.call_error), null, null)
        }

        /**
         * Registers the call, or reuses the entry for this number, clears any hold and marks it as
         * a conference. It then maps sid to number so that participant lists can resolve this leg.
         */
        override fun onConnected(call: Call) {
            val twilioCall = twilioPhone.addCall(call, number)
            if (twilioCall!!.isOnHold) twilioCall.isOnHold = false

            twilioCall.setConference(conference)

            assignContactToCallId(call.sid!!, number!!)

            twilioPhone.callNavigator.connected(TwilioCallEvent.Type.CONNECTED, call.sid!!, number!!)
        }

        /**
         * Both branches end in disconnectCall, which removes the call only if its state is
         * DISCONNECTED.
         */
        override fun onDisconnected(call: Call, e: CallException?) {
            if (e == null) {
                Timber.e("onDisconnected: call disconnected")
            } else {
                Timber.e(e, "onDisconnected: call disconnect with error")
                twilioPhone.events.logEvent("twilio_call_disconnected", "code", e.errorCode, "message", e.message)
            }

            disconnectCall(call, e)
        }

        override fun onReconnected(call: Call) {
            twilioPhone.events.logEvent("twilio_call_reconnected")
            twilioPhone.callNavigator.connected(TwilioCallEvent.Type.RECONNECTED, call.sid!!, number!!)
        }

        override fun onReconnecting(call: Call, callException: CallException) {
            twilioPhone.events.logEvent("twilio_call_reconnecting", "code", callException.errorCode, "message", callException.message)
            twilioPhone.callNavigator.connected(TwilioCallEvent.Type.RECONNECTING, call.sid!!, number!!)
        }

        override fun onRinging(call: Call) {

        }
    }

    /**
     * on call disconnected
     */
    fun deleteCall(call: Call?) {
        if (call == null || currentCalls.isEmpty()) return

        synchronized(currentCalls) {
            val twilioCall: TwilioCall? = getCallDetailsByCallSid(call.sid)

            if (twilioCall != null) {
                currentCalls.remove(twilioCall)

                val contact = twilioCall.contact
                hideBubble(contact)
            }

            if (currentCalls.isEmpty()) onCallFinished()
        }
    }

    /**
     * Clearing the invite means deleteCallDetails keeps the entry only while its Call has not
     * reached DISCONNECTED.
     */
    fun deleteCall(callSid: String?) {
        val twilioCall: TwilioCall? = getCallDetailsByCallSid(callSid)
        if (twilioCall == null || currentCalls.isEmpty()) return

        twilioCall.callInvite = null
        deleteCallDetails(twilioCall)
    }

    /**
     * The entry is kept while it has an invite or a Call whose state is not DISCONNECTED.
     * Otherwise its bubble is hidden and it is removed.
     */
    fun deleteCallDetails(call: TwilioCall?) {
        if (call == null) return

        var hasCall: Boolean = call.callInvite != null
        if (!hasCall) {
            hasCall = (call.call != null && call.call!!.state != Call.State.DISCONNECTED)
        }
        var removed = false
        if (!hasCall) {
            Timber.w("#twilio_call removed call by sid: ${ call.callSid}")

            val contact = call.contact
            hideBubble(contact)

            synchronized(currentCalls) {
                removed = currentCalls.remove(call)
            }
        }

        // Requiring removed means repeated deletes of the same call cannot run onCallFinished
        // twice.
        if (removed && currentCalls.isEmpty()) onCallFinished()
    }

    val activeCall: Call?
        get() {
        return currentCall
    }

    /**
     * Returns the earliest added live call after pruning, or null when there is none.
     */
    @Synchronized fun getCallDetails(): TwilioCall? {
        checkCalls()

        var call: TwilioCall? = null

        synchronized(currentCalls) {
            if (!currentCalls.isEmpty()) call = currentCalls.iterator().next()
        }

        return call
    }

    /**
     * Searches lastCalls, so the result may be a call that has already ended.
     */
    fun getCallDetailsByCallIdentifier(callIdentifier: String): TwilioCall? {
        checkCalls()
        if (Utils.isEmpty(callIdentifier)) return null

        synchronized(lastCalls) {
            for (call in lastCalls) {
                if (callIdentifier == call.callIdentifier) return call
            }
        }

        return null
    }

    fun getCallDetailsByCallSid(callSid: String?): TwilioCall? {
        checkCalls()
        if (Utils.isEmpty(callSid)) return null

        synchronized(lastCalls) {
            for (call in lastCalls) {
                if (callSid == call.callSid) return call
            }
        }

        return null
    }

    fun getCallDetailsByContact(contact: String?): TwilioCall? {
        checkCalls()
        if (Utils.isEmpty(contact)) return null

        for (call in currentCalls) {
            if (contact == call.contact) return call
        }

        return null
    }

    /**
     * Prefers the first live entry that holds a Call; otherwise it falls back to the weak
     * reference, which may be null or may point to a call that has already ended.
     */
    val currentCall: Call?
        get() {
        checkCalls()

        synchronized(currentCalls) {
            if (!currentCalls.isEmpty()) {
                for (call in currentCalls) {
                    if (call.call != null) return call.call
                }
            }
        }

        return if (currentCallWeakReference != null) currentCallWeakReference!!.get() else null
    }

    /**
     * Returns the first live call marked as on hold, in insertion order.
     */
    val heldCallDetails: TwilioCall?
        get() {
        checkCalls()

        synchronized(currentCalls) {
            if (!currentCalls.isEmpty()) {
                for (call in currentCalls) {
                    if (call.isOnHold) return call
                }
            }
        }

        return null
    }

    /**
     * Stores conferenceId on the matching live call and then fetches the conference from the
     * server. Nothing more happens unless the response is OK and contains conference.participants;
     * event names other than the three below are ignored.
     */
    fun handleConferenceEvent(conferenceId: String?, conferenceName: String, contact: String?, event: String) {
        val call = getCallDetailsByConference(conferenceName)
        if (call == null) {
            Timber.tag(TAG).w("handleConferenceEvent: conference not found %s", conferenceName)
            return
        }

        call.conferenceId = conferenceId
        val conference = belroNiaClient.getConference(conferenceName)

        if (BelroNiaClient.getInstance().isOK(conference)) {
            val conferenceJSON = conference.optJSONObject("conference") ?: return
            val participants = conferenceJSON.optJSONArray("participants") ?: return

            when (event) {
                "conference-end" -> {
                    // deleteCallDetails removes the entry only when it has no invite and no Call
                    // that is still connected.
                    deleteCallDetails(call)
                    callNavigator.conferenceEnd(conferenceName, call.callSid, call.contact)
                }

                "participant-join" -> {
                    updateParticipants(call, participants)
                    callNavigator.conferenceEvent(event, conferenceName, call.contact)
                }

                "participant-leave" -> {
                    updateParticipants(call, participants)
                    callNavigator.conferenceEvent(event, conferenceName, call.contact)
                }
            }
        }
    }

    /**
     * A parentCallSid match is tried first, so a report about a child leg resolves to its parent
     * call; held calls are skipped only on the direct sid match. The method returns while the
     * underlying Call is not yet DISCONNECTED; otherwise it deletes the entry and tells the
     * navigator.
     */
    fun handleDisconnect(callSid: String?) {
        if (callSid == null) return

        var call: TwilioCall? = getCallDetailsByParentCallSid(callSid)
        if (call == null) {
            call = getCallDetailsByCallSid(callSid)
            if (call == null || call.isOnHold) return
        }

        if (call.call != null) {
            if (Call.State.DISCONNECTED != call.call!!.state) return
        }

        call.callInvite = null
        deleteCallDetails(call)
        callNavigator.disconnected(call)
    }

    /**
     * Pruning first means stale entries are not counted as active.
     */
    fun hasActiveCalls(): Boolean {
        checkCalls()
        return currentCalls.isNotEmpty()
    }

    /**
     * True when any live call has the callAction "screen".
     */
    fun hasActiveScreenCall(): Boolean {
        checkCalls()

        for (c in currentCalls) {
            if (c.callAction == "screen") return true
        }

        return false
    }

    /**
     * Returns quietly when the context is missing, audio permission has not been granted or the
     * voice endpoint is already initialized. Registration is requested only when a non-empty
     * account token exists, and this method does not set the initialized flag itself.
     */
    @Synchronized fun init(context: Context?) {
        if (context == null) {
            Timber.e("init: Invalid context!")
            return
        }
        if (!Utils.hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
            Timber.e("init: no permission to record audio")
            return
        }
        if (twilioVoice.initialized) {
            Timber.w("init: already initialized")
            return
        }

        val token = Utils.getAccountToken(context)
        if (!Utils.isEmpty(token)) {
            twilioUseCase.requestRegister()
        }
    }

    /**
     * The device counts as online once twilioVoice reports that it is initialized.
     */
    fun isDeviceOnline(): Boolean {
        return isInitialized()
    }

    override fun onCallInvite(callInvite: CallInvite) {
        Timber.e("Incoming twilio calls not supported")
    }

    /**
     * A cancelled invite is handled as a disconnect of the invite's call sid.
     */
    override fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, e: CallException?) {
        if (e != null) events.logError("Call Invite Error", e)
        handleDisconnect(cancelledCallInvite.callSid)
    }
}
