package com.belronia.android.money

import android.app.NotificationManager
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.billing.BillingUseCase
import com.belronia.android.money.MoneyTestSupport.answer
import com.belronia.android.money.MoneyTestSupport.app
import com.belronia.android.money.MoneyTestSupport.root
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The grace period (the remote `paywall_grace_period` days from the account's start) and its notices. */
@RunWith(RobolectricTestRunner::class)
class GracePeriodTest {

    private fun state() = answer<BillingUseCase.State> { root.billingUseCase.checkSubscription(it) }!!

    @Test
    fun graceEndsSevenDaysAfterTheAccountStarted() {
        MoneyTestSupport.account("grace-user", daysAgo = 0)
        MoneyTestSupport.remote("paywall_grace_period" to 7L)
        val day = TimeUnit.DAYS.toMillis(1)
        val minute = TimeUnit.MINUTES.toMillis(1)

        root.preferenceUseCase.setSharedPreference("account_created", System.currentTimeMillis() - 7 * day + minute)
        val inside = state()
        assertTrue(inside.isGracePeriod)
        assertTrue(inside.hasSubscriptionPremium)

        root.preferenceUseCase.setSharedPreference("account_created", System.currentTimeMillis() - 7 * day - minute)
        val after = state()
        assertFalse(after.isGracePeriod)
        assertTrue(after.isFree())
    }

    @Test
    fun noticesWarnThreeDaysBeforeAndOnceAtTheEnd() {
        MoneyTestSupport.account("grace-user", daysAgo = 0)
        val grace = root.gracePeriodHandlingUseCase
        val manager = app.getSystemService(NotificationManager::class.java)
        val notices = shadowOf(manager)
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        fun info(leftMs: Long) = FeatureUseCase.SubscriptionInfo(false, BillingUseCase.State(), 0, leftMs, false)

        // Ten days left: the warning is set for seven days ahead, nothing is shown yet.
        grace.handleGraceNotification(info(TimeUnit.DAYS.toMillis(10)))
        MoneyTestSupport.waitFor { true }
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(0, notices.allNotifications.size)

        // Two days left: the warning shows.
        grace.handleGraceNotification(info(TimeUnit.DAYS.toMillis(2)))
        assertTrue(MoneyTestSupport.waitFor { notices.allNotifications.size == 1 })

        // Ended: the final notice shows once; a reset clears every flag.
        manager.cancelAll()
        grace.handleGraceNotification(info(-1))
        assertTrue(MoneyTestSupport.waitFor { notices.allNotifications.size == 1 })
        manager.cancelAll()
        grace.handleGraceNotification(info(-1))
        MoneyTestSupport.waitFor { true }
        assertEquals(0, notices.allNotifications.size)

        root.gracePeriodDataUseCase.displayedGracePeriodEndedDialog = true
        grace.clear()
        assertFalse(root.gracePeriodDataUseCase.displayedGracePeriodEndedDialog)
        assertFalse(root.gracePeriodDataUseCase.displayedGracePeriodEndedNotification)
    }
}
