package com.belronia.android.editors

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belronia.android.R
import com.belronia.android.ui.holdmusic.HoldOnMusicActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HoldOnMusicTest {

    /** J25: tap a built-in track, confirm, and the backend's settings hold it as hold music. */
    @Test
    fun choosingABuiltInTrackSavesItWithTheSettings() {
        val account = SignedIn("hold")
        val activity = Robolectric.buildActivity(HoldOnMusicActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.listView)
        fun row(title: String) = (0 until list.adapter!!.itemCount).firstNotNullOf { i ->
            list.scrollToPosition(i)
            ShadowLooper.idleMainLooper()
            list.findViewHolderForAdapterPosition(i)?.itemView
                ?.takeIf { it.findViewById<TextView>(R.id.trackName).text == title }
        }
        assertEquals(23, list.adapter!!.itemCount)

        // Cancel in the confirmation sends nothing.
        row("Hello World").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(account.api("POST", "/api/account/settings", "{}").getJSONObject("settings").has("hold_music"))

        row("Hello World").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val url = "https://media.example/audio/hold/Hello%20World.mp3"
        waitFor("the hold music saved") {
            account.api("POST", "/api/account/settings", "{}").getJSONObject("settings").optString("hold_music") == url
        }
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.hold_music_updated) }
        assertEquals(View.VISIBLE, row("Hello World").findViewById<View>(R.id.holdSelected).visibility)
    }
}
