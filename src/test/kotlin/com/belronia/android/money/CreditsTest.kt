package com.belronia.android.money

import com.belronia.android.feature.data.Feature
import com.belronia.android.money.MoneyTestSupport.answer
import com.belronia.android.money.MoneyTestSupport.root
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** With nothing bought and the grace period over, a credit-costing action spends one credit. */
@RunWith(RobolectricTestRunner::class)
class CreditsTest {

    @Test
    fun creditCostingActionWithAndWithoutCredits() {
        MoneyTestSupport.account("credit-user", daysAgo = 30, credits = 1)
        val features = root.featureUseCase

        assertEquals(true, answer<Boolean> { features.hasWithCreditDeduction(Feature.HOLD, it) })
        assertEquals(0L, MoneyTestSupport.storedCredits("credit-user"))

        assertEquals(false, answer<Boolean> { features.hasWithCreditDeduction(Feature.HOLD, it) })
        assertEquals(0L, MoneyTestSupport.storedCredits("credit-user"))
    }
}
