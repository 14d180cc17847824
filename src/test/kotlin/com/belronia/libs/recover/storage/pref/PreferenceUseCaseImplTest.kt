package com.belronia.libs.recover.storage.pref

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceUseCaseImplTest {
    private val prefs = PreferenceUseCaseImpl(ApplicationProvider.getApplicationContext(), listOf("session", "step"))

    @Test
    fun resetRemovesOnlyTheResetKeysAndCountersCount() {
        prefs.setSharedPreference("session", "abc")
        prefs.setSharedPreference("step", 3L)
        prefs.setSharedPreference("dark", true)
        prefs.incLongSharedPreference("calls")
        prefs.incLongSharedPreference("calls")

        prefs.reset()

        assertFalse(prefs.exists("session"))
        assertFalse(prefs.exists("step"))
        assertTrue(prefs.getBooleanSharedPreference("dark", false))
        assertEquals(2L, prefs.getLongSharedPreference("calls", 0L))
    }
}
