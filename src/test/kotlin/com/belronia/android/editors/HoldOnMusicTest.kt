package com.belronia.android.editors

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belronia.android.R
import com.belronia.android.ui.holdmusic.HoldOnMusicActivity
import com.belronia.android.ui.holdmusic.LoginActivity
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Shadows.shadowOf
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

    /** Tap a built-in track, confirm, and the backend's settings hold it as hold music. */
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

    /** Spotify tab: without a Spotify token the tab offers the login, which opens the backend's auth page. */
    @Test
    fun spotifyTabWithoutTokenOpensTheLoginPage() {
        val account = SignedIn("spotify")
        account.prefs.deleteSharedPreference("spotify_access_token")
        val activity = Robolectric.buildActivity(HoldOnMusicActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_spotify
        waitFor("the login row") { activity.findViewById<View>(R.id.spotifyLoginLayout)?.isShown == true }

        activity.findViewById<View>(R.id.spotifyLoginLayout).performClick()
        val login = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        val web = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        val page = shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("${account.server.baseUrl()}/api/spotify/auth?token=${account.token}", page)
    }
}
