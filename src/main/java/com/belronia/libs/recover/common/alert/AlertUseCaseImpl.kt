/*
 * Builds, shows and tracks dark-themed alert dialogs for one Context. Most showDialog overloads
 * turn resource ids into text and fill the inflated alert_custom layout through getCustomAlert.
 * The resulting builder is wrapped in a DialogImpl, or in a DialogFailImpl when building threw, so
 * callers can always chain calls. Chained calls write into the builder, so they must come before
 * show(), which creates and shows the dialog and records it in the shared dialogs list.
 * clearDialogs later dismisses every dialog in that list.
 */
package com.belronia.libs.recover.common.alert

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.belronia.libs.recover.R
import timber.log.Timber

open class AlertUseCaseImpl(
    private val context: Context
) : AlertUseCase {

    /**
     * Filled by add() and DialogImpl.show(), and emptied only by clearDialogs(). Entries stay here
     * after the user closes them, so clearDialogs may dismiss dialogs that are already gone.
     */
    private val dialogs = mutableListOf<AlertDialog>()

    /**
     * Lets a dialog built outside this class be closed by clearDialogs() as well.
     */
    fun add(dialog: AlertDialog) {
        dialogs.add(dialog)
    }

    /**
     * Each dialog is dismissed before the list is cleared, so the next call does not dismiss the
     * same dialogs again.
     */
    override fun clearDialogs() {
        dialogs.forEach {
            it.dismiss()
        }
        dialogs.clear()
    }

    /**
     * A resource id of 0 means the part is left out: a titleRes of 0 hides the title row, and a
     * messageRes of 0 leaves the message text as the layout has it.
     */
    override fun showDialog(
        @StringRes titleRes: Int,
        @StringRes messageRes: Int,
        @DrawableRes iconRes: Int
    ): AlertUseCase.Dialog {
        val builder = getCustomAlert(titleRes, messageRes, iconRes)
        return if (builder != null) {
            DialogImpl(builder)
        } else {
            DialogFailImpl()
        }
    }

    /**
     * Shows the strings as a tappable list, with the text aligned to the start. A tap only reports
     * the zero-based position to the listener and does not dismiss the dialog.
     */
    override fun showDialog(
        @StringRes titleRes: Int,
        messageRes: Int,
        items: List<String>,
        listener: (Int) -> Unit
    ): AlertUseCase.Dialog {
        val builder = getAlert(titleRes, messageRes, items, listener)
        return if (builder != null) {
            DialogImpl(builder)
        } else {
            DialogFailImpl()
        }
    }

    /**
     * The title is null, so the title row is hidden, and an icon of 0 leaves the image untouched.
     */
    override fun showDialog(message: String): AlertUseCase.Dialog {
        return showDialog(null, message, 0)
    }

    override fun showDialog(@StringRes messageRes: Int): AlertUseCase.Dialog {
        return showDialog(0, messageRes, 0)
    }

    /**
     * DialogImpl.setTitle and setIcon skip the two 0 values, so only the view is shown.
     */
    override fun showDialog(view: View): AlertUseCase.Dialog {
        return showDialog(0, view, 0)
    }

    /**
     * An empty title hides the title row just as null does.
     */
    override fun showDialog(
        title: String?,
        message: String,
        @DrawableRes iconRes: Int
    ): AlertUseCase.Dialog {
        val builder = getCustomAlert(title, message, iconRes = iconRes, alignStart = false)
        return if (builder != null) {
            DialogImpl(builder)
        } else {
            DialogFailImpl()
        }
    }

    /**
     * Unlike the other overloads, this one uses the builder's own title and icon instead of
     * alert_custom, and it never returns DialogFailImpl. The view is exposed through Dialog.view.
     */
    override fun showDialog(@StringRes titleRes: Int, view: View, @DrawableRes iconRes: Int): AlertUseCase.Dialog {
        val builder = AlertDialog.Builder(context, R.style.AppMode_Dark_DialogAlert)
            .setView(view)
        return DialogImpl(builder, view).setIcon(iconRes).setTitle(titleRes)
    }

    /**
     * Maps each id of 0 to null. For example, a titleRes of 0 with a real messageRes gives a null
     * title, so the title is hidden, and the resolved message text.
     */
    private fun getAlert(
        @StringRes titleRes: Int,
        @StringRes messageRes: Int,
        items: List<String>,
        listener: (Int) -> Unit,
        @DrawableRes iconRes: Int = 0,
        alignStart: Boolean = true
    ): AlertDialog.Builder? {
        return getCustomAlert(
            if (titleRes != 0) context.getString(titleRes) else null,
            if (messageRes != 0) context.getString(messageRes) else null,
            items,
            listener,
            iconRes,
            alignStart
        )
    }

    private fun getCustomAlert(
        @StringRes titleRes: Int,
        @StringRes messageRes: Int,
        @DrawableRes iconRes: Int = 0,
        alignStart: Boolean = false
    ): AlertDialog.Builder? {
        return getCustomAlert(
            if (titleRes != 0) context.getString(titleRes) else null,
            if (messageRes != 0) context.getString(messageRes) else null,
            iconRes,
            alignStart
        )
    }

    /**
     * Any Throwable from inflating the layout or filling it is logged and turned into null, which
     * the callers map to DialogFailImpl.
     */
    private fun getCustomAlert(
        title: String?,
        message: String?,
        @DrawableRes iconRes: Int = 0,
        alignStart: Boolean = false
    ): AlertDialog.Builder? {
        return try {
            val customView = LayoutInflater.from(context).inflate(R.layout.alert_custom, null)
            val textTitle = customView.findViewById<TextView>(R.id.textTitle)
            val textMessage = customView.findViewById<TextView>(R.id.textMessage)
            val imageTitle = customView.findViewById<ImageView>(R.id.imageTitle)
            if (!title.isNullOrEmpty()) {
                textTitle.visibility = View.VISIBLE
                textTitle.text = title
            } else {
                textTitle.visibility = View.GONE
            }
            // A null message keeps the layout's own text, while an empty string does clear it.
            if (message != null) {
                textMessage.text = message
            }
            // This only ever sets start alignment; false keeps the layout's alignment.
            if (alignStart) {
                textMessage.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            }
            if (iconRes != 0) {
                imageTitle.setImageResource(iconRes)
            }

            return AlertDialog.Builder(context, R.style.AppMode_Dark_DialogAlert).setView(customView)
        } catch (error: Throwable) {
            Timber.e(error)
            null
        }
    }

    /**
     * Same steps as the overload above, plus a list of items whose clicks go to the listener.
     */
    private fun getCustomAlert(
        title: String?,
        message: String?,
        items: List<String>,
        listener: (Int) -> Unit,
        @DrawableRes iconRes: Int = 0,
        alignStart: Boolean = true
    ): AlertDialog.Builder? {
        return try {
            val customView = LayoutInflater.from(context).inflate(R.layout.alert_custom, null)
            val textTitle = customView.findViewById<TextView>(R.id.textTitle)
            val textMessage = customView.findViewById<TextView>(R.id.textMessage)
            val imageTitle = customView.findViewById<ImageView>(R.id.imageTitle)
            // Only this builder makes the list visible; the other getCustomAlert never touches it.
            val listItems = customView.findViewById<ListView>(R.id.items).apply {
                visibility = View.VISIBLE
            }
            if (!title.isNullOrEmpty()) {
                textTitle.visibility = View.VISIBLE
                textTitle.text = title
            } else {
                textTitle.visibility = View.GONE
            }
            if (message != null) {
                textMessage.text = message
            }
            if (alignStart) {
                textMessage.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            }
            if (iconRes != 0) {
                imageTitle.setImageResource(iconRes)
            }

            // Rows follow the order of items, so for items ["A", "B"], tapping "B" calls
            // listener(1). An empty list shows no rows.
            val adapter = ArrayAdapter<String>(context, R.layout.carrier_spinner_item).apply {
                addAll(items)
            }
            listItems.adapter = adapter
            listItems.setOnItemClickListener { _, _, position, _ ->
                listener(position)
            }
            return AlertDialog.Builder(context, R.style.AppMode_Dark_DialogAlert).setView(customView)
        } catch (error: Throwable) {
            Timber.e(error)
            null
        }
    }

    /**
     * An inner class, so that show() can add to the outer dialogs list. In this file, view is set
     * only by the View overload of showDialog.
     */
    inner class DialogImpl(
        private val builder: AlertDialog.Builder,
        override val view: View? = null
    ) : AlertUseCase.Dialog {

        /**
         * Stays null until show() succeeds, so dismiss() and performClickOn() do nothing before
         * then.
         */
        private var alert: AlertDialog? = null

        /**
         * Builds a dialog that is neither shown, tracked in dialogs nor stored in alert.
         */
        fun create(): AlertDialog {
            return builder.create()
        }

        override fun cancellable(cancelable: Boolean): AlertUseCase.Dialog {
            builder.setCancelable(cancelable)
            return this
        }

        override fun cancelled(listener: () -> Unit): AlertUseCase.Dialog {
            builder.setOnCancelListener { listener() }
            return this
        }

        override fun dismiss() {
            alert?.dismiss()
        }

        override fun dismissed(listener: () -> Unit): AlertUseCase.Dialog {
            builder.setOnDismissListener { listener() }
            return this
        }

        override fun negative(buttonTextRes: Int, listener: () -> Unit): AlertUseCase.Dialog {
            builder.setNegativeButton(buttonTextRes) { _, _ -> listener() }
            return this
        }

        override fun neutral(buttonTextRes: Int, listener: () -> Unit): AlertUseCase.Dialog {
            builder.setNeutralButton(buttonTextRes) { _, _ -> listener() }
            return this
        }

        /**
         * getButton returns null for a button that was never set, so the click is then skipped.
         */
        override fun performClickOn(button: AlertUseCase.Button) {
            alert?.getButton(button.code)?.performClick()
        }

        override fun positive(buttonTextRes: Int, listener: () -> Unit): AlertUseCase.Dialog {
            builder.setPositiveButton(buttonTextRes) { _, _ -> listener() }
            return this
        }

        override fun setIcon(@DrawableRes iconRes: Int): AlertUseCase.Dialog {
            if (iconRes != 0) {
                builder.setIcon(iconRes)
            }
            return this
        }

        override fun setTitle(@StringRes titleRes: Int): AlertUseCase.Dialog {
            if (titleRes != 0) {
                builder.setTitle(titleRes)
            }
            return this
        }

        override fun singleChoice(
            array: ArrayList<CharSequence>,
            checkedItem: Int,
            listener: (Int) -> Unit
        ): AlertUseCase.Dialog {
            // Picking an item dismisses the dialog first and then passes the chosen index to the
            // listener.
            builder.setSingleChoiceItems(array.toTypedArray(), checkedItem) { di, which ->
                di.dismiss()
                listener(which)
            }
            return this
        }

        /**
         * If create or show throws, the error is logged, nothing is tracked and alert stays
         * unchanged, but this is still returned. Calling it twice creates a second dialog from the
         * same builder, and alert then points to the newer one.
         */
        override fun show(): AlertUseCase.Dialog {
            try {
                val alert = builder.create()
                alert.show()
                dialogs.add(alert)
                this.alert = alert
            } catch (error: Exception) {
                Timber.e(error)
            }
            return this
        }

    }

    open class DialogFailImpl : AlertUseCase.Dialog {
        override val view: View? = null

        override fun cancellable(cancelable: Boolean) = this
        override fun cancelled(listener: () -> Unit) = this
        override fun dismiss() = Unit
        override fun dismissed(listener: () -> Unit) = this
        override fun negative(buttonTextRes: Int, listener: () -> Unit) = this
        override fun neutral(buttonTextRes: Int, listener: () -> Unit) = this
        override fun performClickOn(button: AlertUseCase.Button) = Unit
        override fun positive(buttonTextRes: Int, listener: () -> Unit) = this
        override fun setIcon(@DrawableRes iconRes: Int) = this
        override fun setTitle(@StringRes titleRes: Int) = this
        override fun singleChoice(array: ArrayList<CharSequence>, checkedItem: Int, listener: (Int) -> Unit) = this
        override fun show(): AlertUseCase.Dialog = this
    }

}
