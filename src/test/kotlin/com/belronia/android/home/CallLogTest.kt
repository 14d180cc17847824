package com.belronia.android.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belronia.android.R
import com.belronia.android.data.ReminderItem
import com.belronia.android.ui.block.BlockedNumbersActivity
import com.belronia.android.ui.main.BelroNiaMainActivity
import com.belronia.android.ui.main.calllog.CallLogFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Recents tab (call log) of the home screen. */
@RunWith(RobolectricTestRunner::class)
class CallLogTest {
    private fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }
    private fun allTexts(list: RecyclerView) = rows(list).flatMap { HomeSession.texts(it) }

    private fun openRecents(): Pair<BelroNiaMainActivity, RecyclerView> {
        val act = Robolectric.buildActivity(BelroNiaMainActivity::class.java).setup().get()
        val fragment = act.mAdapterViewPager.getItem(0) as CallLogFragment
        HomeSession.waitFor { fragment.view?.findViewById<RecyclerView>(R.id.listView) != null }
        return act to fragment.requireView().findViewById(R.id.listView)
    }

    @Test
    fun aCallFromTheBackendIsBlockedFromItsRow() {
        val now = System.currentTimeMillis()
        val (server, _) = HomeSession.login(""""calls":[{"number":"+15557770001","type":"incoming","date":${now - 60_000},"duration":30,"call_id":"CA1"}]""")
        val (_, list) = openRecents()
        HomeSession.waitFor { allTexts(list).any { it.endsWith("777-0001") } }

        val row = rows(list).first { r -> HomeSession.texts(r).any { it.endsWith("777-0001") } }
        row.findViewById<View>(R.id.blockListButton).performClick()
        val db = HomeSession.app.componentRoot.CADbAccess
        assertTrue(db.hasBlockedNumber("+15557770001"))
        HomeSession.waitFor { HomeSession.backendGet(server, "/api/blocked/numbers/list").contains("+15557770001") }

        val blocked = Robolectric.buildActivity(BlockedNumbersActivity::class.java).setup().get()
        HomeSession.waitFor { HomeSession.texts(blocked.findViewById(R.id.listView)).any { it.endsWith("777-0001") } }
    }

    // A phone tall enough to show the reminder and both calls below the action bar.
    @Test
    @Config(qualifiers = "h800dp")
    fun backendCallsAndRemindersAreMergedAndTheBlockedFilterKeepsBlockedCalls() {
        val now = System.currentTimeMillis()
        HomeSession.login(""""calls":[{"number":"+15558880001","type":"incoming","date":${now - 60_000},"duration":30,"call_id":"CA1"},
            {"number":"+15558880002","type":"blocked","date":${now - 120_000},"duration":0,"call_id":"CA2"}]""")
        HomeSession.app.sqlLiteOpenHelper.insertReminderToDatabaseAndSetupAlarm(ReminderItem().apply {
            address = "+15558880003"; callId = "CA3"; date = now + 3_600_000 })
        val (act, list) = openRecents()
        HomeSession.waitFor { allTexts(list).filter { it.contains("888-000") }.toSet().size == 3 }
        assertTrue(allTexts(list).contains(act.getString(R.string.reminders)))

        (act.mAdapterViewPager.getItem(0) as CallLogFragment).applyFilter("blocked")
        HomeSession.waitFor { allTexts(list).filter { it.contains("888-000") }.toSet() == setOf("(555) 888-0002") }
    }
}
