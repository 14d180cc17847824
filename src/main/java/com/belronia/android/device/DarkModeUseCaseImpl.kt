/*
 * Keeps the app's night mode in step with two boolean preferences: "dark_mode" holds the mode and
 * "dark_mode_override" decides whether that stored mode is applied. While the override is off,
 * isInDarkMode first copies the system night state into "dark_mode" and then reads it. Once
 * darkModeOverrideApplyFromPref sets the override, the stored value is no longer rewritten and is
 * pushed to AppCompatDelegate by the apply methods.
 */
package com.belronia.android.device

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

/**
 * Implementation of [DarkModeUseCase].
 */
class DarkModeUseCaseImpl(
    private val context: Context,
    private val preferenceUseCase: PreferenceUseCase
) : DarkModeUseCase {

    /**
     * Only while no override is stored does "dark_mode" follow the system, so a stored choice is
     * never overwritten here.
     */
    private fun darkModeOverrideApplyToPref() {
        if (!isDarkModeOverride()) {
            setPrefDarkMode(isInSystemDarkMode())
        }
    }

    private fun isDarkModeOverride() : Boolean =
        preferenceUseCase.getBooleanSharedPreference(
            "dark_mode_override")

    /**
     * Only the night bits of uiMode are compared, so other mode bits set alongside
     * UI_MODE_NIGHT_YES still give true.
     */
    private fun isInSystemDarkMode() : Boolean =
        (context.resources.configuration.uiMode
                and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

    private fun isPrefDarkMode() : Boolean =
        preferenceUseCase.getBooleanSharedPreference(
            "dark_mode")

    private fun setDarkModeOverride(enabled: Boolean) {
        preferenceUseCase.setSharedPreference(
            "dark_mode_override", enabled)
    }

    private fun setInSystemDarkMode(enabled: Boolean) {
        if (enabled) {
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    private fun setPrefDarkMode(enabled: Boolean) {
        preferenceUseCase.setSharedPreference("dark_mode", enabled)
    }

    override fun darkModeOverrideApplyFromPref() {
        setDarkModeOverride(true)
        setInSystemDarkMode(isPrefDarkMode())
    }

    override fun darkModeOverrideApplyIfActivated() {
        if (isDarkModeOverride()) {
            setInSystemDarkMode(isPrefDarkMode())
        }
    }

    /**
     * Reading has a side effect: without the override, "dark_mode" is overwritten with the current
     * system state before it is returned.
     */
    override fun isInDarkMode(): Boolean {
        darkModeOverrideApplyToPref()
        return isPrefDarkMode()
    }
}
