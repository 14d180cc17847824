/*
 * Dispatches audio-stream push actions to AudioStreamUseCase. Start and stop announce a call's
 * stream by call_sid, and media delivers Base64-decoded audio chunks for a track. handleMessage
 * reports whether the action was one of the three it owns, and returns true even when the handling
 * fails or is skipped.
 */
package com.belronia.android.party.firebase.gcm

import android.util.Base64
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.data.Feature
import com.belronia.android.ui.call.stream.AudioStreamUseCase
import org.json.JSONObject
import timber.log.Timber

class StreamHandlerUseCaseImpl(
    private val featureUseCase: FeatureUseCase,
    private val audioStreamUseCase: AudioStreamUseCase,
) : StreamHandlerUseCase {

    private fun handleStreamMedia(message: JSONObject) {
        try {
            val callSid = message.getString("call_sid")
            val payload  = message.getString("payload")
            val trackType = message.getString("track")
            val audioChunk  = message.getInt("chunk")
            // Missing fields or malformed Base64 throw here or above and are caught below, so a
            // bad chunk is logged and dropped.
            val data = Base64.decode(payload, Base64.NO_WRAP)
            if (data != null) {
                audioStreamUseCase.streamData(callSid, trackType, data, audioChunk)
            }
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    private fun handleStreamStart(message: JSONObject) {
        Timber.d("handleStreamStart()")
        // Only stream start is gated by the feature flag; media and stop are forwarded regardless.
        if (!featureUseCase.isLive(Feature.AUDIO_STREAM)) {
            Timber.w("AUDIO STREAMING not enabled")
            return
        }

        // There is no catch here or in handleStreamStop, so a missing call_sid throws
        // JSONException to the caller of handleMessage.
        val callSid = message.getString("call_sid")
        audioStreamUseCase.streamStarted(callSid)
    }

    private fun handleStreamStop(message: JSONObject) {
        val callSid = message.getString("call_sid")
        Timber.d("handleStreamStop($callSid)")
        audioStreamUseCase.streamStopped(callSid)
    }

    override fun handleMessage(action: String, message: JSONObject): Boolean {
        when(action) {
            "stream_media" -> {
                handleStreamMedia(message)
                return true
            }
            "stream_start" -> {
                handleStreamStart(message)
                return true
            }
            "stream_stop" -> {
                handleStreamStop(message)
                return true
            }
            else -> {
                return false
            }
        }
    }

}
