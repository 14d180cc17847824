package com.belronia.android.home

import android.view.KeyEvent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.belronia.android.R
import com.belronia.android.ui.block.BlockedNumbersActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Blocked numbers, on the backend and in the local table. */
@RunWith(RobolectricTestRunner::class)
class BlockedNumbersTest {
    @Test
    fun aTypedNumberIsBlockedAndRemovedAndAnEmptyOneIsRefused() {
        val (server, _) = HomeSession.login(""""blocked":["+15553330001"]""")
        val act = Robolectric.buildActivity(BlockedNumbersActivity::class.java).setup().get()
        val bar = act.supportActionBar!!
        assertEquals(act.getString(R.string.blocked_numbers), bar.title)
        assertTrue(bar.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
        val list = act.findViewById<RecyclerView>(R.id.listView)
        HomeSession.waitFor { HomeSession.texts(list).any { it.contains("333") } }
        val field = act.findViewById<EditText>(R.id.blockText)
        val db = HomeSession.app.componentRoot.CADbAccess

        // Harmless mistake: Enter on an empty field is refused.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(act.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast())

        field.setText("+15553330002")
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        HomeSession.waitFor {  HomeSession.texts(list).any { it.contains("333") && it.endsWith("0002") } }
        assertTrue(db.hasBlockedNumber("+15553330002"))
        assertTrue(HomeSession.backendGet(server, "/api/blocked/numbers/list").contains("+15553330002"))

        // Remove the first one with its row's delete button.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { v -> HomeSession.texts(v).any { it.endsWith("0001") } }
        row.findViewById<android.view.View>(R.id.numberDelete).performClick()
        HomeSession.waitFor { HomeSession.texts(list).none { it.endsWith("0001") } }
        assertFalse(db.hasBlockedNumber("+15553330001"))
        HomeSession.waitFor { !HomeSession.backendGet(server, "/api/blocked/numbers/list").contains("+15553330001") }

        // Select the other by its picture and remove it with the delete button, which then hides.
        val other = (0 until list.childCount).map { list.getChildAt(it) }.first { v -> HomeSession.texts(v).any { it.endsWith("0002") } }
        other.findViewById<android.view.View>(R.id.numberImage).performClick()
        val deleteSelected = act.findViewById<android.view.View>(R.id.deleteNumber)
        assertEquals(android.view.View.VISIBLE, deleteSelected.visibility)
        deleteSelected.performClick()
        HomeSession.waitFor { HomeSession.texts(list).none { it.endsWith("0002") } }
        assertEquals(android.view.View.GONE, deleteSelected.visibility)
    }
}
