package com.belronia.android.push

import android.util.Base64
import com.belronia.android.feature.data.Feature
import com.belronia.android.ui.call.screener.ScreenerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamPushTest {
    private val rig = PushRig()

    @Test
    fun streamChunksPlayOnTheOpenScreenerInSequence() {
        // The user has turned live listening on (a free feature) and the app has read the plan.
        rig.prefs.setSharedPreference("feature_audio_stream", true)
        rig.unpaidBilling()
        rig.root.featureUseCase.hasWithoutCreditDeduction(Feature.AUDIO_STREAM) {}
        rig.push("call_action", "call_action" to "screen", "from" to "+15557770001", "call_id" to "CA7", "id" to "act-7", "text" to "Hi")
        Robolectric.buildActivity(ScreenerActivity::class.java, shadowOf(rig.app).nextStartedActivity).setup()

        val streams = rig.root.audioStreamUseCase
        rig.push("stream_start", "call_sid" to "CA7")
        assertTrue(streams.hasAudioTrack("CA7"))
        val chunk = Base64.encodeToString(ByteArray(320) { it.toByte() }, Base64.NO_WRAP)
        rig.push("stream_media", "call_sid" to "CA7", "payload" to chunk, "track" to "inbound", "chunk" to 2)
        rig.push("stream_media", "call_sid" to "CA7", "payload" to chunk, "track" to "inbound", "chunk" to 1)
        assertEquals(2, streams.audioStreams["CA7"]!!.current)

        rig.push("stream_stop", "call_sid" to "CA7")
        assertFalse(streams.hasAudioTrack("CA7"))
    }
}
