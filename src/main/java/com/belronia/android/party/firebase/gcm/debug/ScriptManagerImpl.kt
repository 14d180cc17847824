/*
 * Replays scripted push payloads by posting delayed tasks to HANDLER that feed hand-built JSON
 * into FirebaseMessageUseCase, as if they had arrived by FCM. Each run generates a fresh call id
 * shared by all its payloads, so they refer to the same call. Every public method returns at once
 * when Utils.isEmulator() is false. triggerFCM also drops each payload unless isDebug() is true.
 */
package com.belronia.android.party.firebase.gcm.debug

import android.os.Handler
import com.belronia.android.di.Ref
import com.belronia.android.party.firebase.gcm.FirebaseMessageUseCase
import com.belronia.android.utils.Utils
import org.json.JSONObject
import org.json.JSONTokener
import timber.log.Timber
import java.util.UUID

class ScriptManagerImpl(
    private val HANDLER: Handler,
    private val firebaseMessageUseCase: Ref<FirebaseMessageUseCase>,
) : ScriptManager {
    /**
     * The use case is resolved through Ref at trigger time rather than at construction; parse or
     * handling exceptions are logged and not rethrown.
     */
    private fun triggerFCM(json: String) {
        if (!ScriptManagerImpl.isDebug()) {
            Timber.w("IGNORING! NOT IN DEBUG MOTE")
            return
        }
        try {
            firebaseMessageUseCase.invoke().handleMessage(JSONTokener(json).nextValue() as JSONObject)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun runScreenerScriptIfEmulator(id: String?, from: String?) {
        if (!Utils.isEmulator()) return
        // Delays are counted from this call, not from each other: call action at 1 s, stream start
        // at 5 s, partial and final screener lines at 10, 12, 15 and 20 s, the reply also at 20 s,
        // and stream stop at 25 s.
        val callSid = UUID.randomUUID().toString()
        // A null id or from is concatenated as the literal text null inside the JSON string.
        HANDLER.postDelayed({ triggerFCM("{\"call_action\":\"screen\",\"action\":\"call_action\",\"from\":\"" + from + "\",\"id\":\"" + id + "\",\"text\":\"Hello, I\'m Dana\'s assistant how can I help?\",\"lang\":\"en-US\",\"url\":\"\",\"call_id\":\"" + callSid + "\"}") }, 1000)
        HANDLER.postDelayed({ triggerFCM("{\"action\":\"stream_start\", \"stream_id\":\"" + id + "\", \"call_sid\":\"" + callSid + "\"}") }, 5000)
        HANDLER.postDelayed({ triggerFCM("{\"screener_id\":\"5efa5b67-16b1-4d3f-b188-0186ff6a2654\",\"stable\":false,\"partial\":true,\"action\":\"screener\",\"lang\":\"en-US\",\"from\":\"" + from + "\",\"text\":\"Hi,  I would.\",\"call_id\":\"" + callSid + "\"}") }, 10000)
        HANDLER.postDelayed({ triggerFCM("{\"screener_id\":\"5efa5b67-16b1-4d3f-b188-0186ff6a2654\",\"action\":\"screener\",\"partial\":false,\"from\":\"" + from + "\",\"lang\":\"en-US\",\"text\":\"Hi, I would like to speak with Dana is he available? " + from + ".\",\"call_id\":\"" + callSid + "\"}") }, 12000)
        HANDLER.postDelayed({ triggerFCM("{\"screener_id\":\"5efa5b67-16b1-4d3f-b188-0186ff6a2655\",\"stable\":false,\"partial\":true,\"action\":\"screener\",\"lang\":\"en-US\",\"from\":\"" + from + "\",\"text\":\"When is\",\"call_id\":\"" + callSid + "\"}") }, 15000)
        HANDLER.postDelayed({ triggerFCM("{\"screener_id\":\"5efa5b67-16b1-4d3f-b188-0186ff6a2655\",\"action\":\"screener\",\"partial\":false,\"from\":\"" + from + "\",\"lang\":\"en-US\",\"text\":\"When is he available? " + from + "\",\"call_id\":\"" + callSid + "\"}") }, 20000)
        // Posted after the final 20 s screener line with the same delay, so the reply follows it
        // in the queue.
        HANDLER.postDelayed({ triggerFCM("{\"screener_id\":\"5efa5b67-16b1-4d3f-b188-0186ff6a2610\",\"action\":\"screener_reply\",\"partial\":false,\"from\":\"" + from + "\",\"lang\":\"en-US\",\"text\":\"Dana is not available right now " + from + "\",\"call_id\":\"" + callSid + "\"}") }, 20000)
        HANDLER.postDelayed({ triggerFCM("{\"action\":\"stream_stop\", \"stream_id\":\"" + id + "\", \"call_sid\":\"" + callSid + "\"}") }, 25000)
    }

    override fun runHoldScript(id: String?, from: String?) {
        if (!Utils.isEmulator()) return
        val callSid = UUID.randomUUID().toString()
        HANDLER.postDelayed({ triggerFCM("{\"call_action\":\"hold\",\"action\":\"call_action\",\"from\":\"" + from + "\",\"id\":\"" + id + "\",\"text\":\"Hello, I\'m Dana\'s assistant, he will be with you in a moment?\",\"lang\":\"en-US\",\"url\":\"https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_BUCKET/o/assistant%2Fscreener.mp3?alt=media\",\"call_id\":\"" + callSid + "\"}") }, 2000)
    }

    override fun runHangup(callSid: String) {
        if (!Utils.isEmulator()) return
        HANDLER.postDelayed({ triggerFCM("{\"action\":\"twilio_hangup\",\"call_id\":\"" + callSid + "\"}") }, 2000)
    }

    companion object {
        /**
         * Checked by triggerFCM before every dispatch; while it returns false, each scheduled
         * payload is logged as ignored.
         */
        fun isDebug(): Boolean {
            return false
        }
    }
}
