package com.belronia.android.home

import android.content.Intent
import android.net.Uri
import com.belronia.android.R
import com.belronia.android.ui.PhoneActivity
import com.belronia.android.ui.main.BelroNiaMainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home screen of a signed-in account, its tabs and the intent commands it takes. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @Test
    fun telIntentOpensTheDialScreenAndTheTabsAndShortcutsSwitchPages() {
        HomeSession.login()
        val act = Robolectric.buildActivity(BelroNiaMainActivity::class.java,
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234"))).setup().get()
        HomeSession.waitFor { true }
        val next = shadowOf(act).nextStartedActivity
        assertEquals(PhoneActivity::class.java.name, next.component?.className)
        assertEquals("5551234", next.getStringExtra("number"))

        act.findViewById<BottomNavigationView>(R.id.bottom_navigation_main).selectedItemId = R.id.navigation_contacts
        assertEquals(1, act.mViewPager.currentItem)
        // The voicemail shortcut (Utils.addAppShorcuts) opens the voicemail tab.
        act.onNewIntent(Intent(Intent.ACTION_VIEW, null, act, BelroNiaMainActivity::class.java).putExtra("voicemail", true))
        assertEquals(2, act.mViewPager.currentItem)
        act.onNewIntent(Intent(Intent.ACTION_VIEW, null, act, BelroNiaMainActivity::class.java).putExtra("call_log", true))
        assertEquals(0, act.mViewPager.currentItem)
    }
}
