package com.belronia.android.device

/**
 * The "dark_mode_override" flag decides whether the "dark_mode" preference or the system night
 * setting drives the theme.
 */
interface DarkModeUseCase {
    /**
     * Sets dark mode according to the "dark_mode" preference.
     * Does nothing when the "dark_mode_override" preference is [false].
     */
    fun darkModeOverrideApplyIfActivated()

    /**
     * Sets the "dark_mode_override" preference to true and
     * starts apply dark mode of application according preferences.
     */
    fun darkModeOverrideApplyFromPref()

    /**
     * @return true if app is in dark mode because of app preferences.
     */
    fun isInDarkMode() : Boolean
}
