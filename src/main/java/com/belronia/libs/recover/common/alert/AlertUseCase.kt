package com.belronia.libs.recover.common.alert

import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Alert use case.
 */
@Suppress("UndocumentedPublicProperty", "UndocumentedPublicFunction")
interface AlertUseCase {

    /**
     * Abstract dialog interface.
     */
    interface Dialog {
        /**
         * Dialog's view
         */
        val view: View?

        /**
         * Set dialog icon.
         *
         * @param iconRes drawable id (R.drawable.icon).
         */
        fun setIcon(@DrawableRes iconRes: Int): Dialog

        /**
         * Sets whether the dialog can be cancelled.
         */
        fun cancellable(cancellable: Boolean): Dialog

        /**
         * Set dialog title.
         *
         * @param titleRes string resource id.
         */
        fun setTitle(@StringRes titleRes: Int): Dialog

        /**
         * Display choice list.
         */
        fun singleChoice(
            items: ArrayList<CharSequence>,
            checkedItem: Int,
            onItemSelected: (Int) -> Unit
        ): Dialog

        /**
         * Confirmation button.
         *
         * @param textRes text resource id
         * @param action code to be performed after clicking
         */
        fun positive(
            @StringRes textRes: Int,
            action: () -> Unit = {}
        ): Dialog

        /**
         * Negative button.
         *
         * @param textRes text resource id
         * @param action code to be performed after clicking
         */
        fun negative(
            @StringRes textRes: Int,
            action: () -> Unit = {}
        ): Dialog

        /**
         * Neutral button.
         *
         * @param textRes text resource id
         * @param action code to be performed after clicking
         */
        fun neutral(
            @StringRes textRes: Int,
            action: () -> Unit
        ): Dialog

        /**
         * Called when the dialog is canceled.
         */
        fun cancelled(action: () -> Unit): Dialog

        /**
         * Called when the dialog is dismissed.
         */
        fun dismissed(action: () -> Unit): Dialog

        /**
         * Show dialog.
         */
        fun show(): Dialog

        /**
         * Dismiss dialog.
         */
        fun dismiss()

        /**
         * Performs a click to selected button.
         *
         * @param button dialog's button.
         */
        fun performClickOn(button: Button)
    }

    /**
     * Display modal dialog with given string.
     *
     * @param message string to be shown
     * @return the created dialog
     */
    fun showDialog(message: String): Dialog

    /**
     * Display modal dialog with given string resource id.
     *
     * @param messageRes string resource id
     * @return the created dialog
     */
    fun showDialog(@StringRes messageRes: Int): Dialog

    /**
     * Custom alert dialog with icon.
     */
    fun showDialog(
        title: String?,
        message: String,
        @DrawableRes iconRes: Int = 0
    ): Dialog

    /**
     * Custom alert dialog with icon.
     */
    fun showDialog(
        @StringRes titleRes: Int,
        @StringRes messageRes: Int,
        @DrawableRes iconRes: Int = 0
    ): Dialog

    /**
     * Alert dialog with a list of items.
     */
    fun showDialog(
        @StringRes titleRes: Int,
        @StringRes messageRes: Int,
        items: List<String>,
        onItemSelected: (Int) -> Unit
    ): Dialog

    /**
     * Displays full dialog in constructed view.
     */
    fun showDialog(view: View): Dialog

    /**
     * Display modal dialog with a custom view and icon.
     *
     * @param messageRes string resource id
     * @param view custom view
     * @return the created dialog
     */
    fun showDialog(
        @StringRes messageRes: Int,
        view: View,
        @DrawableRes iconRes: Int
    ): Dialog

    /**
     * Clears all dialogs.
     */
    fun clearDialogs()

    /**
     * Predefined buttons.
     */
    enum class Button(val code: Int) {
        // The code -1 equals the platform's DialogInterface.BUTTON_POSITIVE value. This is the
        // only constant declared, so performClickOn can only be given the positive button. Any
        // constant added here needs its matching platform button id as its code.
        POSITIVE(-1),
    }
}
