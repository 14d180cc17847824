package com.belronia.android.home

import android.widget.Spinner
import android.widget.TextView
import com.belronia.android.R
import com.belronia.android.ui.main.BelroNiaMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The drawer shows the user and opens the stats the backend counts, per range in one dialog. */
@RunWith(RobolectricTestRunner::class)
class NavDrawerTest {
    @Test
    fun drawerShowsTheUserAndStatsComeFromTheBackend() {
        val now = System.currentTimeMillis()
        HomeSession.login(""""calls":[{"number":"+15556660001","type":"incoming","date":${now - 60_000},"duration":10},
            {"number":"+15556660002","type":"incoming","date":${now - 120_000},"duration":20,"server_action_type":"screener"},
            {"number":"+15556660003","type":"incoming","date":${now - 10 * 86_400_000L},"duration":5}]""")
        val act = Robolectric.buildActivity(BelroNiaMainActivity::class.java).setup().get()
        act.showNavigationView()
        HomeSession.waitFor { act.findViewById<TextView>(R.id.userNameTextHeader).text.contains("Ada") }

        act.findViewById<TextView>(R.id.stats).performClick()
        HomeSession.waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.textMessage) != null }
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textMessage).text.toString()
        assertTrue(text, text.contains(act.getString(R.string.stats_info_num_calls, 2)))
        assertTrue(text, text.contains(act.getString(R.string.stats_info_num_screened, 1)))

        // Another range updates the same dialog: the call ten days ago counts for the last month.
        ShadowDialog.getLatestDialog().findViewById<Spinner>(R.id.choiceTitle).setSelection(1)
        HomeSession.waitFor { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textMessage).text.contains(act.getString(R.string.stats_info_num_calls, 3)) }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textMessage).text.contains(act.getString(R.string.stats_info_num_calls, 3)))
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
    }
}
