/*
 * Drives a flexible Play in-app update for one activity. registerAndCheckUpdates asks the update
 * manager for update info, stores it and reports through the callback whether a flexible update
 * can start. onUpdate then registers this object for install-state changes and launches the flow
 * with the stored info. Each state change is passed on to every registered Listener, restart asks
 * the manager to complete the update, and unregister detaches from the manager.
 */
package com.belronia.android.party.appupdate

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import timber.log.Timber

class AppUpdateUseCaseImpl(private val activity: AppCompatActivity) :
    BaseObservableImpl<AppUpdateUseCase.Listener>(), AppUpdateUseCase, InstallStateUpdatedListener {

    companion object {
        private val TAG = AppUpdateUseCaseImpl::class.simpleName
        /**
         * Marks results of this flow in onActivityResult; other request codes are ignored there.
         */
        private const val UPDATE_APP_REQUEST_CODE = 1512
    }

    private val manager by lazy {
        AppUpdateManagerFactory.create(activity)
    }

    /**
     * Stays null until the first info query succeeds; while it is null, onUpdate only registers
     * the listener.
     */
    var appUpdateInfo: AppUpdateInfo? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == UPDATE_APP_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                Timber.w("%s: Update flow failed! Result code is %d", TAG, resultCode)
            }
        }
    }

    override fun onUpdate() {
        // Registered before the flow starts so that early install-state changes reach
        // onStateUpdate; registration happens on every call, and unregister is what detaches it.
        manager.registerListener(this)
        appUpdateInfo?.let {
            manager.startUpdateFlowForResult(
                it,
                AppUpdateType.FLEXIBLE,
                activity,
                UPDATE_APP_REQUEST_CODE
            )
        }
    }

    override fun registerAndCheckUpdates(listener: (Boolean) -> Unit) {
        val task = manager.appUpdateInfo
        // Only success is handled; if the query fails, the callback is never invoked.
        task.addOnSuccessListener { info ->
            // The info is stored before the listener runs, so onUpdate called from inside the
            // listener sees it.
            appUpdateInfo = info
            // Both a fresh update and one already in progress count, but either still needs the
            // flexible type to be allowed, or the callback gets false.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                || info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            ) {
                if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    listener(true)
                } else {
                    listener(false)
                }
            } else {
                listener(false)
            }
        }
    }

    override fun restart() {
        // Asks Play to install the downloaded flexible update, which restarts the app.
        manager.completeUpdate()
    }


    override fun unregister() {
        manager.unregisterListener(this)
    }

    override fun onStateUpdate(state: InstallState) {
        listeners.forEach {
            it.onStateUpdated(state)
        }
    }
}
