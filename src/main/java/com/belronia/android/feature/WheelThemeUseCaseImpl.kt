/*
 * Colors a CircleMenuView from a WheelTheme and lets the user pick a theme from a fetched list. In
 * applyTheme, every blank color field falls back to a resource color. selectTheme shows a
 * single-choice dialog of the named themes, with the current theme or "default" preselected.
 * Picking an entry applies that theme to the wheel before the listener receives it.
 */
package com.belronia.android.feature

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import com.belronia.android.R
import com.belronia.android.call.ui.ramotion.CircleMenuView
import com.belronia.android.data.WheelTheme
import com.belronia.android.party.firebase.FirebaseStoreUseCase
import com.belronia.libs.recover.common.alert.AlertUseCase
import timber.log.Timber

class WheelThemeUseCaseImpl(
    private val context: Context,
    private val firebaseStoreUseCase: FirebaseStoreUseCase,
    private val alertUseCase: AlertUseCase
) : WheelThemeUseCase {

    override fun applyTheme(theme: WheelTheme, wheel: CircleMenuView) {
        // Any exception is logged and ends theming part way, for example when Color.parseColor
        // rejects a malformed color string. Colors that were already set stay applied.
        try {
            if (theme.buttonColor.isNullOrEmpty()) {
                wheel.menuButton.backgroundTintList = ColorStateList.valueOf(
                    context.getColor(
                        R.color.call_assistant
                    )
                )
            } else {
                wheel.menuButton.backgroundTintList = ColorStateList.valueOf(
                    Color.parseColor(
                        theme.buttonColor
                    )
                )
            }
            if (theme.imageColor.isNullOrEmpty()) {
                wheel.menuButton.imageTintList = ColorStateList.valueOf(
                    context.getColor(
                        R.color.white
                    )
                )
            } else {
                wheel.menuButton.imageTintList = ColorStateList.valueOf(
                    Color.parseColor(
                        theme.imageColor
                    )
                )
            }
            // The labels and iconTintColorResources are read at each button index, so they need at
            // least buttons.size entries, or the catch below stops the loop.
            val count = wheel.buttons.size
            for (i in 0 until count) {
                if (theme.textColor.isNullOrEmpty()) {
                    wheel.labels[i].setTextColor(context.getColor(R.color.call_assistant))
                } else {
                    wheel.labels[i].setTextColor(Color.parseColor(theme.textColor))
                }
                if (theme.imageColor.isNullOrEmpty()) {
                    wheel.buttons[i].imageTintList = ColorStateList.valueOf(
                        context.getColor(R.color.white)
                    )
                } else {
                    wheel.buttons[i].imageTintList = ColorStateList.valueOf(
                        Color.parseColor(
                            theme.imageColor
                        )
                    )
                }
                // With no button color, each button takes its own per-position value from
                // iconTintColorResources instead of one shared color.
                if (theme.buttonColor.isNullOrEmpty()) {
                    wheel.buttons[i].backgroundTintList = ColorStateList.valueOf(
                        wheel.iconTintColorResources[i]
                    )
                } else {
                    wheel.buttons[i].backgroundTintList = ColorStateList.valueOf(
                        Color.parseColor(
                            theme.buttonColor
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error applying theme")
        }
    }

    override fun selectTheme(theme: WheelTheme?, wheel: CircleMenuView, listener: (WheelTheme) -> Unit) {
        firebaseStoreUseCase.getWheelThemes(true) { themes ->
            val dialog = alertUseCase.showDialog(R.string.select_theme)
            val themeNames: ArrayList<CharSequence> = ArrayList()
            var selected = -1
            var defaultSelected = 0
            // Themes without a name are skipped, so positions in themeNames can differ from
            // indices in themes. For [A, unnamed, default] the names are [A, default] and
            // defaultSelected becomes 1.
            for (i in themes.indices) {
                themes[i].name?.let {
                    themeNames.add(it)
                    // A null current theme never matches, because every listed name is non-null.
                    // With duplicate names, the last match wins.
                    if (themes[i].name == theme?.name) selected = themeNames.size - 1
                    // If no theme is named "default", defaultSelected stays 0, the first listed
                    // name.
                    if (themes[i].name == "default") defaultSelected = themeNames.size - 1
                }
            }
            // Keep the current theme only when it was found and has an id
            val selectedIndex = if (selected != -1 && !theme?.id.isNullOrEmpty()) {
                selected
            } else {
                defaultSelected
            }

            dialog.singleChoice(
                items = themeNames,
                checkedItem = selectedIndex,
            ) { index ->
                val picked = themes.filter { it.name != null }[index]
                // The theme is applied first, so the wheel already shows its colors when the
                // listener runs.
                applyTheme(picked, wheel)
                listener.invoke(picked)
            }.show()
        }
    }

}
