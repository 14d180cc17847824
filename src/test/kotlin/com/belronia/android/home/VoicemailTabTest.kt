package com.belronia.android.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belronia.android.R
import com.belronia.android.ui.main.BelroNiaMainActivity
import com.belronia.android.ui.main.VoicemailFragment
import com.belronia.android.ui.playback.PlaybackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The voicemail tab syncs from the backend, plays a voicemail and marks all read. */
@RunWith(RobolectricTestRunner::class)
class VoicemailTabTest {
    @Test
    fun voicemailsSyncPlayAndAreAllMarkedRead() {
        val (server, _) = HomeSession.login(""""voicemails":[{"id":"v1","from":"+15554440001","text":"call me back"}]""")
        val act = Robolectric.buildActivity(BelroNiaMainActivity::class.java).setup().get()
        act.mViewPager.currentItem = 2
        val fragment = act.mAdapterViewPager.getItem(2) as VoicemailFragment
        HomeSession.waitFor { fragment.view?.findViewById<RecyclerView>(R.id.listView)?.let { l -> HomeSession.texts(l).any { it.endsWith("444-0001") } } == true }
        assertEquals(1L, HomeSession.prefs.getLongSharedPreference("new_voicemail", 0L))

        val list = fragment.requireView().findViewById<RecyclerView>(R.id.listView)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { r -> HomeSession.texts(r).any { it.endsWith("444-0001") } }
        row.findViewById<View>(R.id.playListButton).performClick()
        assertEquals(PlaybackActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)

        // The action bar's overflow offers it on this tab.
        HomeSession.barMenu(act).performIdentifierAction(R.id.action_mark_all_as_read, 0)
        HomeSession.waitFor { HomeSession.backendGet(server, "/api/voicemail/retrieve?limit=5").contains("\"read\":true") }
        assertFalse(HomeSession.backendGet(server, "/api/voicemail/retrieve?limit=5").contains("\"read\":false"))
    }

    /** The new-voicemail notification opens the home screen on this tab. */
    @Test
    fun notificationOpensOnTheVoicemailTab() {
        HomeSession.login()
        // As on a phone, where a tap opens the notification: the search field takes no focus by itself.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        val intent = android.content.Intent(HomeSession.app, BelroNiaMainActivity::class.java).putExtra("voicemail", true)
        val act = Robolectric.buildActivity(BelroNiaMainActivity::class.java, intent).setup().get()
        assertEquals(2, act.mViewPager.currentItem)
    }
}
