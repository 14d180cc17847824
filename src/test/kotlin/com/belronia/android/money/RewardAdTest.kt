package com.belronia.android.money

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import com.belronia.android.R
import com.belronia.android.money.MoneyTestSupport.app
import com.belronia.android.money.MoneyTestSupport.root
import com.belronia.android.money.MoneyTestSupport.waitFor
import com.belronia.android.ui.paywall.PaywallActivity
import com.belronia.android.ui.reward.RewardAdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

/** Out of credits, "watch ad" plays the own video on the reward screen and grants its credit. */
@RunWith(RobolectricTestRunner::class)
class RewardAdTest {

    @Test
    fun ownVideoPlaysToTheEndAndGrantsItsCredits() {
        MoneyTestSupport.account("ad-user", daysAgo = 30, credits = 0)
        MoneyTestSupport.remote("ca_video_ad_should_play" to true, "ca_video_ad_url" to "file:///android_asset/ad.mp4")
        val paywall = Robolectric.buildActivity(PaywallActivity::class.java, PaywallActivity.newIntent(app, "test")).setup().get()

        paywall.findViewById<View>(R.id.paywall_close_btn).performClick()
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // No ad network has an ad here: the own video screen opens for request 44.
        var found: ShadowActivity.IntentForResult? = null
        assertTrue(waitFor { shadowOf(paywall).nextStartedActivityForResult?.also { found = it } != null })
        val started = found!!
        assertEquals(RewardAdActivity::class.java.name, started.intent.component!!.className)
        assertEquals(44, started.requestCode)
        val reward = Robolectric.buildActivity(RewardAdActivity::class.java, started.intent).setup().get()
        assertEquals(false, reward.supportActionBar!!.isShowing)
        val video = reward.findViewById<VideoView>(R.id.video_view)
        assertEquals(View.VISIBLE, video.visibility)
        shadowOf(video).onCompletionListener.onCompletion(null)
        assertTrue(reward.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(reward).resultCode)
        assertTrue(root.preferenceUseCase.getLongSharedPreference("last_our_video_reward_play", 0) > 0)

        // The paywall gets the result and the credit (1 per ad here) lands in the store.
        shadowOf(paywall).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertTrue(waitFor { MoneyTestSupport.storedCredits("ad-user") == 1L })
    }
}
