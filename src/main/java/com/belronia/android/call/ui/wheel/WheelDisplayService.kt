/*
 * Started service that shows or hides the wheel popup through WheelDisplayUseCaseImpl, according
 * to the extras of each start intent. handlePopup builds the "show_popup" intent and tries
 * startService. If starting fails, it falls back to the alarm use case.
 */
package com.belronia.android.call.ui.wheel

import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.belronia.android.R
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.di.ComponentRoot
import com.belronia.android.server.AlarmUseCase
import com.belronia.android.ui.base.BaseService

import timber.log.Timber

class WheelDisplayService : BaseService() {

    private val displayWheelUseCase: WheelDisplayUseCaseImpl by lazy { WheelDisplayUseCaseImpl(this) }

    private fun showWheel(show: Boolean, phoneNumber: String?) {
        if (show) {
            displayWheelUseCase.show(true, phoneNumber)
        } else {
            displayWheelUseCase.show(false, null)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The theme is set before the lazy display use case is built with this service as its
        // context.
        setTheme(R.style.AppTheme_Bubble_Main)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reading the lazy field here creates the display use case if no command ever arrived.
        displayWheelUseCase.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is ignored, and a missing "show" extra counts as hide.
        intent?.let {
            showWheel(
                show = it.getBooleanExtra("show", false),
                phoneNumber = it.getStringExtra("number")
            )
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {

        private fun alarmUseCase(context: Context): AlarmUseCase = componentRoot(context).alarmUseCase

        private fun app(context: Context): BelroNiaApplication = context.applicationContext as BelroNiaApplication

        private fun componentRoot(context: Context): ComponentRoot = app(context).componentRoot

        private fun handle(context: Context, intent: Intent, startServiceCode: Int) {
            try {
                // startService can throw, for example when the app may not start services from the
                // background. The intent is then handed to the alarm use case with the same
                // request code.
                context.startService(intent)
            } catch (e: Exception) {
                Timber.w(e)
                alarmUseCase(context).notifyInEvenWhileIdle(intent, startServiceCode, 0)
            }
        }

        /**
         * Start this service to show or hide the wheel popup
         */
        fun handlePopup(context: Context, show: Boolean, number: String?) {
            val intent = Intent(context, WheelDisplayService::class.java)
            intent.action = "show_popup"
            intent.putExtra("show", show)
            intent.putExtra("number", number)
            handle(context, intent, 50)
        }

    }

}
