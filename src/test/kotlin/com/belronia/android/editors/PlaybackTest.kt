package com.belronia.android.editors

import android.content.DialogInterface
import android.media.MediaPlayer
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belronia.android.R
import com.belronia.android.data.VoicemailItem
import com.belronia.android.ui.playback.PlaybackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    /** A voicemail opened from its notification downloads, plays, is marked read, then is deleted. */
    @Test
    fun voicemailPlaysIsMarkedReadAndDeleted() {
        val account = SignedIn("playback", ""","voicemails":[{"id":"v1","from":"+15557654321","text":"call me back"}]""")
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        fun voicemail() = account.api("GET", "/api/voicemail/retrieve").getJSONArray("voicemails").getJSONObject(0)
        val item = VoicemailItem().apply {
            setBelroNiaId("v1"); setFrom("+15557654321"); setText("call me back"); setDuration(2)
            setRecording(voicemail().getString("url"))
        }
        val intent = PlaybackActivity.getIntent(RuntimeEnvironment.getApplication(), 0, item)
        val activity = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().get()

        waitFor("the recording to play") { players.any { shadowOf(it).state == ShadowMediaPlayer.State.STARTED } }
        waitFor("the voicemail marked read") { voicemail().getBoolean("read") }
        assertEquals("0:02", activity.findViewById<TextView>(R.id.textDuration).text.toString())

        activity.findViewById<android.view.View>(R.id.deleteActionButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the voicemail deleted") { activity.isFinishing }
        assertEquals(0, account.api("GET", "/api/voicemail/retrieve").getJSONArray("voicemails").length())
    }
}
