package com.belronia.android.call

import androidx.appcompat.app.AppCompatDelegate
import com.belronia.android.call.CallsTestSupport.root
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Device helpers. The audio ones (mute, speaker, DTMF) run in ConnectedTest, the hang-up in
 * the screening tests; here the dark-mode override the settings screen and the app start apply.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceHelpersTest {

    @Test
    fun darkModeOverrideFollowsThePreference() {
        root.preferenceUseCase.setSharedPreference("dark_mode", true)
        root.darkModeUseCase.darkModeOverrideApplyFromPref()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // Later starts keep the user's choice.
        root.preferenceUseCase.setSharedPreference("dark_mode", false)
        root.darkModeUseCase.darkModeOverrideApplyIfActivated()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
