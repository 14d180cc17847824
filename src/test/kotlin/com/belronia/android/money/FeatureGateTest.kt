package com.belronia.android.money

import android.app.Activity
import com.android.billingclient.api.SkuDetails
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.FeatureUseCaseImpl
import com.belronia.android.feature.billing.BillingHook
import com.belronia.android.feature.billing.BillingUseCaseImpl
import com.belronia.android.feature.billing.data.BillingData
import com.belronia.android.feature.billing.data.BillingDuration
import com.belronia.android.feature.billing.data.BillingType
import com.belronia.android.feature.billing.data.PurchaseResult
import com.belronia.android.feature.billing.data.SubscriptionType
import com.belronia.android.feature.data.Feature
import com.belronia.android.money.MoneyTestSupport.answer
import com.belronia.android.money.MoneyTestSupport.root
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The feature-gate rules (premium, lite, expired, free with and without credits). */
@RunWith(RobolectricTestRunner::class)
class FeatureGateTest {

    /** A billing answer that lies in the tests only: the store reports [data] as bought. */
    private class BoughtHook(val data: BillingData) : BillingHook {
        override fun syncPurchases() {}
        override fun getPurchaseInfo(listener: (BillingData) -> Unit) = listener(data)
        override fun scheduleSubscriptionCheck() {}
        override fun buy(act: Activity, sku: String?, extra: String?, priceCents: Int, listener: (PurchaseResult) -> Unit) {}
        override fun queryOfferings(listener: (List<SkuDetails>) -> Unit) = listener(listOf())
        override fun init(accountId: String) {}
        override fun sku(type: SubscriptionType): String? = null
    }

    private fun gates(type: BillingType, expired: Boolean = false): FeatureUseCaseImpl {
        val hook = BoughtHook(BillingData(type, BillingDuration.YEARLY, expired, false, "sku"))
        val billing = BillingUseCaseImpl(
            MoneyTestSupport.app, root.events, root.remoteUseCase, root.preferenceUseCase, root.prefHelper,
            root.gracePeriodDataUseCase, root.notificationBaseUseCase, root.feedbackUseCase, hook, hook
        )
        return FeatureUseCaseImpl(billing, root.rewardUseCase, root.preferenceUseCase, root.prefHelper)
    }

    private fun FeatureUseCase.has(f: Feature) = answer<Boolean> { hasWithoutCreditDeduction(f, it) }
    private fun FeatureUseCaseImpl.ads() = answer<Boolean> { hasAds(it) }

    @Test
    fun gatesFollowTheTierAndTheCredits() {
        // Past the 7-day grace period, with no credits left.
        MoneyTestSupport.account("gate-user", daysAgo = 30, credits = 0)

        val premium = gates(BillingType.PREMIUM)
        assertEquals(true, premium.has(Feature.VOICEMAIL_TRANSCRIPTION))
        assertEquals(false, premium.ads())

        val lite = gates(BillingType.LITE)
        assertEquals(true, lite.has(Feature.HOLD))
        assertEquals(false, lite.has(Feature.VOICEMAIL_TRANSCRIPTION))
        assertEquals(false, lite.ads())

        val expired = gates(BillingType.PREMIUM, expired = true)
        assertEquals(false, expired.has(Feature.VOICEMAIL_TRANSCRIPTION))

        val free = gates(BillingType.NONE)
        assertEquals(true, free.has(Feature.VIDEO))
        assertEquals(false, free.has(Feature.HOLD))
        assertEquals(false, free.has(Feature.VOICEMAIL_TRANSCRIPTION))
        assertEquals(true, free.ads())
        assertEquals(false, answer<Boolean> { free.queryCanUse(it) })
    }

    /** With the shipped defaults a new account that bought nothing has no free period and no credits. */
    @Test
    fun newAccountGetsNothingForFree() {
        MoneyTestSupport.account("new-user", daysAgo = 0)
        val features = root.featureUseCase
        assertEquals(false, features.has(Feature.HOLD))
        assertEquals(false, features.has(Feature.SCREENER))
        assertEquals(true, answer<Boolean> { features.hasAds(it) })
        val info = answer<FeatureUseCase.SubscriptionInfo> { features.querySubscriptionDetails(it) }!!
        assertEquals(false, info.isGracePeriod)
        assertEquals(0L, info.credits)
    }
}
