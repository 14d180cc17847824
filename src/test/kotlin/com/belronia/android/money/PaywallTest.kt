package com.belronia.android.money

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.belronia.android.R
import com.belronia.android.feature.billing.data.PurchaseResult
import com.belronia.android.feature.billing.data.SubscriptionType
import com.belronia.android.money.MoneyTestSupport.root
import com.belronia.android.money.MoneyTestSupport.waitFor
import com.belronia.android.ui.WebActivity
import com.belronia.android.ui.paywall.PaywallActivity
import com.belronia.android.ui.preference.SettingsPreferencesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The paywall, opened from a locked settings row, with the store and with Stripe checkout. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest {

    private fun openFromLockedRow(): PaywallActivity {
        val settings = Robolectric.buildActivity(SettingsPreferencesActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as PreferenceFragmentCompat
        val row = fragment.findPreference<Preference>("custom_incoming_call_buttons_unlock")!!
        assertTrue(waitFor { row.isVisible })
        row.performClick()
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(PaywallActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PaywallActivity::class.java, intent).setup().get()
    }

    @Test
    fun stripePlansCheckoutThenStayLite() {
        MoneyTestSupport.account("pay-user", daysAgo = 30, credits = 0)
        MoneyTestSupport.remote("stripe" to true)
        val paywall = openFromLockedRow()

        // The stand-in's plans: 39.99 a year, 4.99 a month (33% saved).
        val annual = paywall.findViewById<TextView>(R.id.paywall_annual_fee_paywall_sub)
        assertTrue(waitFor { annual.text.contains("39.99") })
        assertTrue(paywall.findViewById<TextView>(R.id.paywall_save_annually).text.contains("33"))
        assertEquals(7L, root.preferenceUseCase.getLongSharedPreference("trial_length", 0))

        // Buying opens the Stripe checkout page; nothing is bought by that.
        paywall.findViewById<View>(R.id.paywall_annual_btn).performClick()
        val web = shadowOf(paywall).let { s -> var i: android.content.Intent? = null; waitFor { s.nextStartedActivity?.also { i = it } != null }; i!! }
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertTrue(web.getStringExtra("url")!!.startsWith("https://web.backend.example/checkout?session="))
        assertFalse(paywall.isFinishing)

        // Closing without credits offers watch-ad / subscribe / stay lite; "stay lite" closes.
        paywall.findViewById<View>(R.id.paywall_close_btn).performClick()
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { paywall.isFinishing }
        assertTrue(paywall.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paywall).resultCode)
        assertTrue(root.preferenceUseCase.getBooleanSharedPreference("lite_version_selected"))
    }

    @Test
    fun storeWithoutOfferingsShowsRetryAndABuyIsNotBought() {
        MoneyTestSupport.account("store-user", daysAgo = 30, credits = 0)
        val paywall = openFromLockedRow()
        assertTrue(waitFor { paywall.findViewById<View>(R.id.paywall_retry).visibility == View.VISIBLE })
        assertEquals(View.INVISIBLE, paywall.findViewById<View>(R.id.paywall_annual_btn).visibility.let { if (it == View.GONE) View.INVISIBLE else it })

        val result = MoneyTestSupport.answer<PurchaseResult> { root.billingUseCase.buy(paywall, SubscriptionType.PREMIUM_YEARLY, null, it) }
        assertNotNull(result!!.error)
        assertEquals(null, result.data)
        assertFalse(root.preferenceUseCase.getBooleanSharedPreference("subscription"))
    }
}
