/*
 * Shows toasts for the constructor context, either through the shared custom toast helper with a
 * text or resource message and a long or short duration, or as a plain short toast placed at the
 * center with a vertical offset taken from a dimension resource.
 */
package com.belronia.android.common

import android.content.Context
import android.view.Gravity
import android.widget.Toast

import androidx.annotation.StringRes

import com.belronia.android.R
import com.belronia.android.utils.UI

open class ScreenNavigator(private val context: Context) {

    fun showLongToast(message: String) {
        UI.showCustomToast(context, message, Toast.LENGTH_LONG)
    }

    fun showShortToast(message: String) {
        UI.showCustomToast(context, message, Toast.LENGTH_SHORT)
    }

    fun showLongToast(@StringRes messageRes: Int) {
        UI.showCustomToast(context, messageRes, Toast.LENGTH_LONG)
    }

    fun showShortToast(@StringRes messageRes: Int) {
        UI.showCustomToast(context, messageRes, Toast.LENGTH_SHORT)
    }

    enum class Position {
        BELOW_CENTER
    }

    fun showShortToastCentered(@StringRes messageRes: Int, atPosition: Position) {

        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).apply {
            // Gravity.CENTER with x offset 0 and a y offset from the dimension in pixels,
            // truncated by toInt, so 48.7 px becomes 48.
            setGravity(
                Gravity.CENTER,
                0,
                context.resources.getDimension(R.dimen.expired_toast_message_during_call_y_position_offset)
                    .toInt()
            )
        }.show()

    }
}
