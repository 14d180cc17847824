package com.belronia.android.home

import com.belronia.android.R
import com.belronia.android.ui.main.BelroNiaMainActivity
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The top banner tells a user whose call forwarding failed its test. */
@RunWith(RobolectricTestRunner::class)
class TopBannerTest {
    @Test
    fun failedForwardingTestShowsTheBannerAndAnUntestedOneDoesNot() {
        HomeSession.login()
        val act = Robolectric.buildActivity(BelroNiaMainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS)
        val banner = act.findViewById<android.view.View>(R.id.banner)
        val text = act.getString(R.string.banner_call_forwarding_not_setup)
        assertFalse(HomeSession.texts(banner).contains(text))

        HomeSession.prefs.setSharedPreference("call_forwarding_test", false)
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS)
        HomeSession.waitFor { HomeSession.texts(banner).contains(text) }
    }
}
