/*
 * Drives the flow that asks the user to make this app the default dialer and to give the role
 * back, wrapping a DefaultDialerUseCase for the status queries. check or requestDefaultDialer
 * saves the current default package in shared preferences and then launches a system activity for
 * result. The host activity must forward its results to onActivityResult, which routes them by
 * request code. A refused request can show an explanation dialog whose grant button runs check
 * again. restoreDefaultDialer reads the saved package and opens the settings or change-dialer
 * screen, and outcomes reach observers through the Listener callbacks.
 */
package com.belronia.android.device.dialer

import android.app.Activity
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.telecom.TelecomManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belronia.android.R
import com.belronia.android.common.alert.BoundAlertUseCase
import com.belronia.android.party.events.EventsUseCase
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.belronia.libs.recover.common.wrapper.LifecycleLazy
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import timber.log.Timber

class BoundDefaultDialerUseCaseImpl(
    private val activity: AppCompatActivity,
    private val defaultDialerUseCase: DefaultDialerUseCase,
    private val events: EventsUseCase,
    private val boundAlertUseCase: BoundAlertUseCase,
    private val preferenceUseCase: PreferenceUseCase
) : BaseObservableImpl<BoundDefaultDialerUseCase.Listener>(), BoundDefaultDialerUseCase {

    private val packageName : String = activity.packageName
    /**
     * Kept from the last check call so that a later refused result knows whether to offer the
     * explanation dialog; it stays false until check sets it.
     */
    private var showExplanationDialog = false

    /**
     * When this app is already the default, listeners get success at once and no activity is
     * started.
     */
    override fun check(showExplanationDialog: Boolean) {
        if (!isDefaultDialer) {
            this.showExplanationDialog = showExplanationDialog
            requestDefaultDialer()
        } else {
            onSetSuccess()
        }
    }

    override val currentDefaultDialer: String?
        get() = defaultDialerUseCase.currentDefaultDialer

    override val isDefaultDialer: Boolean
        get() = defaultDialerUseCase.isDefaultDialer

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that carry any other request code are ignored here.
        if (requestCode == REQUEST_CODE_SET_DEFAULT_DIALER_PREVIOUS) {
            checkSetDefaultDialerResult(resultCode)
        } else if (requestCode == REQUEST_CODE_SET_DEFAULT_DIALER_ORIGINAL) {
            checkUnsetDefaultDialerResult(resultCode)
        }
    }

    /**
     * Any result other than RESULT_OK, cancel included, counts as a refusal.
     */
    private fun checkSetDefaultDialerResult(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK)
            onSetSuccess()
        else {
            if (showExplanationDialog) {
                // On "grant" the request is repeated, again with the explanation enabled
                showExplanationDialog { grantPermission ->
                    if (grantPermission)
                        // This can repeat for as long as the user keeps refusing the system prompt
                        // and then tapping grant.
                        check()
                    else for (listener in listeners)
                        listener.onDefaultDialerDenied()
                }
            } else for (listener in listeners)
                listener.onDefaultDialerDenied()
        }
    }

    private fun checkUnsetDefaultDialerResult(resultCode: Int) {
        // On Q and later, losing the role counts as success even without RESULT_OK; success is
        // only logged, and no listener is called.
        if (resultCode == Activity.RESULT_OK ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isDefaultDialer))
            Timber.i("checkUnsetDefaultDialerResult(SUCCESS)")
        else
            for (listener in listeners)
                listener.onDefaultDialerUnsetFailed()
    }

    /**
     * Uses the request code whose result goes to checkSetDefaultDialerResult.
     */
    fun requestDefaultDialer() {
        requestDefaultDialer(REQUEST_CODE_SET_DEFAULT_DIALER_PREVIOUS)
    }

    private fun getPreviousDefaultDialer() : String {
        // Falls back to a fixed package name when no value is stored.
        return preferenceUseCase.getSharedPreference(PREFERENCE_PREVIOUS_DEFAULT_DIALER) ?: "com.google.android.dialer"
    }

    override fun restoreDefaultDialer() {
        try {
            // From Q onward another package cannot be set directly, so the user picks it in the
            // default apps settings.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
            else
                Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
            // The extra is added on both branches, so the settings intent carries it as well.
            intent.putExtra(
                TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                getPreviousDefaultDialer()
            )
            activity.startActivityForResult(intent, REQUEST_CODE_SET_DEFAULT_DIALER_ORIGINAL)
        } catch (ex: ActivityNotFoundException) {
            Timber.e(ex)
            for (listener in listeners)
                listener.onDefaultDialerDenied()
        }
    }

    override fun requestDefaultDialer(requestCode: Int) {
        Timber.d("requestDefaultDialer($requestCode)")
        // The previous default is saved only while this app is not the default, so a repeated
        // request cannot overwrite it with this app's own package.
        if (!defaultDialerUseCase.isDefaultDialer) {
            val currentDefaultDialer = defaultDialerUseCase.currentDefaultDialer
            preferenceUseCase.setSharedPreference(PREFERENCE_PREVIOUS_DEFAULT_DIALER, currentDefaultDialer)
            Timber.d("Previous default dialer=$currentDefaultDialer")
        }
        try {
            var intent: Intent? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the dialer role is requested through RoleManager; if that service
                // is missing, the older TelecomManager intent naming this package is used instead.
                val roleManager = activity.getSystemService(Context.ROLE_SERVICE) as RoleManager?
                if (roleManager != null)
                    intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER)
            }
            if (intent == null) {
                intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                intent.putExtra(
                    TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                    packageName
                )
            }
            activity.startActivityForResult(intent, requestCode)
        } catch (ex: ActivityNotFoundException) {
            events.logError("change_default_dialer", ex)
            Timber.e(ex)
            for (listener in listeners)
                listener.onDefaultDialerDenied()
        }
    }

    private fun showExplanationDialog(
        function: (grantPermission: Boolean) -> Unit
    ) {
        val dialogView: View by LifecycleLazy(activity.lifecycle) {
            activity.layoutInflater.inflate(R.layout.alert_custom_layout, null)
        }
        val textView = dialogView.findViewById<TextView>(R.id.custom_dialog_text)
        val positiveButton = dialogView.findViewById<Button>(R.id.custom_dialog_positive_button)
        val negativeButton = dialogView.findViewById<Button>(R.id.custom_dialog_negative_button)
        textView.text = activity.getString(R.string.banner_sync_explain)
        positiveButton.text = activity.getString(R.string.dialog_grant)
        positiveButton.visibility = View.VISIBLE
        negativeButton.text = activity.getString(R.string.dialog_no_thank_you)
        negativeButton.visibility = View.VISIBLE
        // Read by the dismissed callback; only the positive button sets it, so closing the dialog
        // any other way, the negative button included, reports false.
        var grantPermission = false
        // Both buttons only dismiss the dialog and leave the outcome to this dismissed callback,
        // which passes on the recorded choice.
        val alertDialogView =
            boundAlertUseCase.showDialog(dialogView).dismissed { function(grantPermission) }.show()
        positiveButton.setOnClickListener {
            grantPermission = true
            alertDialogView.dismiss()
        }
        negativeButton.setOnClickListener {
            alertDialogView.dismiss()
        }
    }

    private fun onSetSuccess() {
        for (listener in listeners)
            listener.onDefaultDialerSuccess()
    }

    companion object {
        /**
         * Both codes are matched in onActivityResult, so the host activity's other request codes
         * need to differ from them.
         */
        private const val REQUEST_CODE_SET_DEFAULT_DIALER_PREVIOUS = 10156
        private const val REQUEST_CODE_SET_DEFAULT_DIALER_ORIGINAL = 10157
        private const val PREFERENCE_PREVIOUS_DEFAULT_DIALER = "previous_default_dialer"
    }
}
