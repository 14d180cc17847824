package com.belronia.android.money

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.belronia.android.R
import com.belronia.android.money.MoneyTestSupport.waitFor
import com.belronia.android.ui.preference.SettingsPreferencesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The banner place shows only where the rules say ads (free, no credits, out of grace). */
@RunWith(RobolectricTestRunner::class)
class BannerAdsTest {

    private fun bannerOf(settings: SettingsPreferencesActivity) = settings.findViewById<ViewGroup>(R.id.bannerAdView)

    @Test
    fun bannerShownForFreeUsersOnly() {
        MoneyTestSupport.account("banner-user", daysAgo = 30, credits = 0)
        val settings = Robolectric.buildActivity(SettingsPreferencesActivity::class.java).setup().get()
        // The place starts visible in the layout: hide it before the rules' answer arrives.
        bannerOf(settings).visibility = View.INVISIBLE
        assertTrue(waitFor { bannerOf(settings).visibility == View.VISIBLE })

        // A request without a container does not block the next one.
        val ads = settings.boundComponentRoot.adsUseCase
        ads.loadBannerAdIfRequired(null) {}
        val other = FrameLayout(settings).apply { visibility = View.INVISIBLE }
        ads.loadBannerAdIfRequired(other) {}
        assertTrue(waitFor { other.visibility == View.VISIBLE })
    }

    @Test
    fun noBannerDuringGracePeriod() {
        MoneyTestSupport.account("grace-banner-user", daysAgo = 1, credits = 0)
        MoneyTestSupport.remote("paywall_grace_period" to 7L)
        val settings = Robolectric.buildActivity(SettingsPreferencesActivity::class.java).setup().get()
        assertTrue(waitFor { bannerOf(settings).visibility == View.GONE })
        assertEquals(View.GONE, bannerOf(settings).visibility)
    }
}
