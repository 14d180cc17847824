/*
 * Builds the app's dialogs on the library alert implementation and uses its clearDialogs,
 * showDialog and add helpers. The expired and welcome dialogs call clearDialogs before building
 * anything. The expired dialog is shown only when showDialog returns the library's DialogImpl. The
 * welcome and code dialogs are built directly and handed to add after they are shown.
 */
package com.belronia.android.common.alert

import android.content.Context
import android.content.DialogInterface
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.belronia.android.R
import timber.log.Timber

open class AlertUseCaseImpl(private val context: Context) :
    com.belronia.libs.recover.common.alert.AlertUseCaseImpl(context), AlertUseCase {

    override fun postExpiredDialog(
        @StringRes titleRes: Int,
        msg: String,
        buttonTextRes: Int,
        listener: () -> Unit
    ) {
        clearDialogs()

        val title = context.getString(titleRes)
        val dialogBuilder = showDialog(title, msg, 0)
            .positive(buttonTextRes) {
                listener()
                clearDialogs()
            }
        (dialogBuilder as? com.belronia.libs.recover.common.alert.AlertUseCaseImpl.DialogImpl)?.apply {
            val alertDialog = this.create()
            // Back presses and, further down, touches outside are both disabled, so the positive
            // button is the only way to close the dialog.
            alertDialog.setCancelable(false)
            // The size is set in the show listener because the dialog's buttons are created only
            // when it is first shown.
            alertDialog.setOnShowListener {
                val positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            }
            alertDialog.setCanceledOnTouchOutside(false)
            // An exception thrown while showing is logged, not passed to the caller.
            try {
                alertDialog.show()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    override fun postWelcomeTrialDialog(trialDays: Int) {
        clearDialogs()

        val dialogView =
            LayoutInflater.from(context).inflate(R.layout.alert_custom_layout, null)
        val text = dialogView.findViewById<TextView>(R.id.custom_dialog_text).apply {
            // trialDays is formatted into the string resource.
            setText(context.getString(R.string.grace_period_dialog_desc, trialDays))
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            gravity = Gravity.START
        }
        val positive =
            dialogView.findViewById<Button>(R.id.custom_dialog_positive_button).apply {
                visibility = View.VISIBLE
            }

        val builder = AlertDialog.Builder(context)
        builder.setView(dialogView)
        val alertDialog = builder.create()

        // The positive button only dismisses the dialog and reports nothing back.
        positive.setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog.show()
        add(alertDialog)
    }

    /**
     * On OK, the listener gets the trimmed text from the field. Any error while inflating or
     * showing is logged under "getAlert", and then no dialog is added.
     */
    override fun showCodeAlert(listener: ((String) -> Unit)) {
        try {
            val dialogView: View =
                LayoutInflater.from(context).inflate(R.layout.alert_code, null)
            val editText = dialogView.findViewById(R.id.editText) as EditText
            val alertDialog = AlertDialog.Builder(context)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    listener(editText.text.toString().trim())
                }
                .show()
            add(alertDialog)
        } catch (t: Throwable) {
            Timber.e(t, "getAlert")
        }
    }
}
