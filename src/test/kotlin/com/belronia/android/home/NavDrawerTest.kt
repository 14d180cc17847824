package com.belronia.android.home

import android.widget.TextView
import com.belronia.android.R
import com.belronia.android.ui.main.BelroNiaMainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** J14: the drawer shows the user and opens the stats the backend counts. */
@RunWith(RobolectricTestRunner::class)
class NavDrawerTest {
    @Test
    fun drawerShowsTheUserAndStatsComeFromTheBackend() {
        val now = System.currentTimeMillis()
        HomeSession.login(""""calls":[{"number":"+15556660001","type":"incoming","date":${now - 60_000},"duration":10},
            {"number":"+15556660002","type":"incoming","date":${now - 120_000},"duration":20,"server_action_type":"screener"}]""")
        val act = Robolectric.buildActivity(BelroNiaMainActivity::class.java).setup().get()
        act.showNavigationView()
        HomeSession.waitFor { act.findViewById<TextView>(R.id.userNameTextHeader).text.contains("Ada") }

        act.findViewById<TextView>(R.id.stats).performClick()
        HomeSession.waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.textMessage) != null }
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textMessage).text.toString()
        assertTrue(text, text.contains(act.getString(R.string.stats_info_num_calls, 2)))
        assertTrue(text, text.contains(act.getString(R.string.stats_info_num_screened, 1)))
    }
}
