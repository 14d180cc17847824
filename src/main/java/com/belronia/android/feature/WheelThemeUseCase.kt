/*
 * Declares theming for a CircleMenuView: applying a WheelTheme's colors and letting the user
 * choose one.
 */
package com.belronia.android.feature

import com.belronia.android.call.ui.ramotion.CircleMenuView
import com.belronia.android.data.WheelTheme

interface WheelThemeUseCase {
    fun applyTheme(theme: WheelTheme, wheel: CircleMenuView)
    fun selectTheme(theme: WheelTheme?, wheel: CircleMenuView, listener: (WheelTheme) -> Unit)
}
