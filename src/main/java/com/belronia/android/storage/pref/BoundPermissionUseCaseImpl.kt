/*
 * Runs runtime permission requests for an activity and reports the outcome to registered
 * listeners. check makes one combined request for every entry in PERMISSIONS. On denial it walks
 * the user through alert dialogs: either a rationale dialog that retries once, or a settings
 * dialog that offers only an exit button. All subscriptions go into one RxDisposables, and the
 * instance observes the activity lifecycle, so destroying the activity disposes pending requests
 * and clears dialogs. checkOnlyIfOnboarded gates the whole flow on an onboarding preference and on
 * default-dialer status.
 */
package com.belronia.android.storage.pref

import android.Manifest
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.belronia.android.R
import com.belronia.android.common.alert.BoundAlertUseCase
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.device.dialer.BoundDefaultDialerUseCase
import com.belronia.android.party.events.EventsUseCase
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.tbruyelle.rxpermissions2.RxPermissions

import timber.log.Timber

class BoundPermissionUseCaseImpl(
        private val activity: AppCompatActivity,
        private val permissionUseCase: PermissionUseCase,
        private val preferenceUseCase: PreferenceUseCase,
        private val boundDefaultDialerUseCase: BoundDefaultDialerUseCase,
        private val boundAlertUseCase: BoundAlertUseCase,
        private val events: EventsUseCase) : BaseObservableImpl<BoundPermissionUseCase.Listener>(), BoundPermissionUseCase, LifecycleObserver {

    /**
     * Bound to the activity, so every system permission prompt from this class appears over it.
     */
    private val permissions = RxPermissions(activity)
    private val disposable: RxDisposables

    init {
        disposable = RxDisposables()
        // Registering here makes onDestroy run by itself on ON_DESTROY, so callers need not invoke
        // it.
        activity.lifecycle.addObserver(this)
    }

    // Requests all permissions; on denial either explains and retries once, or points the user to settings.
    private fun checkPermissions() {
        // requestEachCombined emits one merged result. It is granted only if every permission was
        // granted, and shouldShowRequestPermissionRationale is set if any denied permission still
        // lets the system prompt again.
        disposable.add(permissions.requestEachCombined(*PERMISSIONS)
                .subscribe({ permission ->
                    if (permission.granted) {
                        onSuccess()
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        // Denied, but the system still allows asking: explain why, then offer one
                        // more request from the positive button.
                        boundAlertUseCase.showDialog(R.string.info_permission_title, R.string.info_permission_reason)
                                .positive(R.string.set_permissions) {
                                    try {
                                        boundAlertUseCase.clearDialogs()
                                        // This retry has no rationale branch, so any denial now
                                        // goes straight to the settings dialog, whose exit button
                                        // reports denial.
                                        disposable.add(permissions.requestEachCombined(*PERMISSIONS)
                                                .subscribe { permission1 ->
                                                    if (permission1.granted) {
                                                        onSuccess()
                                                    } else {
                                                        boundAlertUseCase.showDialog(R.string.app_name, R.string.info_permission_settings)
                                                                .negative(R.string.exit) {
                                                                    boundAlertUseCase.clearDialogs()
                                                                    onDenied()
                                                                }
                                                                .show()
                                                    }
                                                })
                                    } catch (e: Exception) {
                                        // If clearing dialogs or starting the retry throws, the
                                        // error is only logged and no listener is notified.
                                        events.logError("dialog error", e)
                                    }

                                }
                                .negative(R.string.exit) {
                                    // Here onDenied sits inside the try, so it runs only if
                                    // clearing dialogs succeeds.
                                    try {
                                        boundAlertUseCase.clearDialogs()
                                        onDenied()
                                    } catch (e: Exception) {
                                        events.logError("dialog error", e)
                                    }

                                }
                                .show()
                    } else {
                        // Denied with no rationale allowed, as after the user chose not to be
                        // asked again; only app settings can grant now, so the dialog explains
                        // that and offers exit.
                        boundAlertUseCase.showDialog(R.string.app_name, R.string.info_permission_settings)
                                .negative(R.string.exit) {
                                    try {
                                        boundAlertUseCase.clearDialogs()
                                    } catch (e: Exception) {
                                        events.logError("dialog error", e)
                                    } finally {
                                        // The finally block reports denial even when clearing
                                        // dialogs throws.
                                        onDenied()
                                    }
                                }.show()
                    }
                }) { e -> Timber.d("Something went wrong when requesting permissions $e") })
    }

    private fun onDenied() {
        // Notifies every listener registered through BaseObservableImpl.
        for (listener in listeners) {
            listener.onPermissionDenied()
        }
    }

    private fun onSuccess() {
        for (listener in listeners) {
            listener.onPermissionSuccess()
        }
    }

    override fun check() {
        checkPermissions()
    }

    override fun checkCallPhonePermission(listener: BoundPermissionUseCase.CallListener) {
        // Requests only CALL_PHONE and calls the given listener when it is granted. A denial
        // produces no callback, and registered Listeners are not told either way.
        disposable.add(permissions.request(Manifest.permission.CALL_PHONE)
                .subscribe { success ->
                    if (success) {
                        listener.onPermissionSuccess()
                    }
                })
    }

    override fun checkOnlyIfOnboarded() {
        // Before onboarding is finished nothing happens at all; after it, not being the default
        // dialer counts as denial without any prompt.
        if (preferenceUseCase.getBooleanSharedPreference("finished_onboarding2")) {
            if (boundDefaultDialerUseCase.isDefaultDialer) {
                check()
            } else {
                onDenied()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    /**
     * Checks without prompting and returns false at the first PERMISSIONS entry not yet granted,
     * or true if all are granted.
     */
    override val areAllPermissionsGranted: Boolean
        get() {
            for (permission in PERMISSIONS) {
                if (!permissionUseCase.hasPermission(permission)) {
                    return false
                }
            }
            return true
        }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    override fun onDestroy() {
        // Disposing first stops pending request results from reaching listeners or opening dialogs
        // after destruction.
        disposable.dispose()
        boundAlertUseCase.clearDialogs()
    }

    companion object {
        /**
         * Used both for requesting and for areAllPermissionsGranted, so an entry added here is
         * both asked for and required.
         */
        val PERMISSIONS = arrayOf(
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE)
    }
}
