/*
 * Runs log capture as a foreground service. Each start command launches capture if it isn't
 * running, reposts the ongoing notification and reschedules the stop-logging alarm. Destroying the
 * service stops capture through the use case, which is fetched from the application's component
 * root.
 */
package com.belronia.android.ui.logs.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.belronia.android.R
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.di.ComponentRoot
import com.belronia.android.server.AlarmUseCase
import com.belronia.android.server.BelroNiaService
import com.belronia.android.ui.logs.LogCaptureActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.concurrent.TimeUnit

class LogCollectorService : Service() {

    companion object {
        /**
         * Three minutes, so 180000 ms.
         */
        private val STOP_LOGGING_DELAY = TimeUnit.MINUTES.toMillis(3).toInt()

        private fun intent(context: Context): Intent = Intent(context, LogCollectorService::class.java)

        fun start(context: Context) {
            context.startService(intent(context))
        }

        fun stop(context: Context) {
            context.stopService(intent(context))
        }

    }

    private val app: BelroNiaApplication by lazy {
        applicationContext as BelroNiaApplication
    }

    private val componentRoot: ComponentRoot by lazy {
        app.componentRoot
    }

    /**
     * Read from componentRoot on each access, not cached here.
     */
    private val logCaptureUseCase: LogCaptureUseCase
        get() = componentRoot.logCaptureUseCase

    inner class LocalBinder : Binder()

    private var job: Job? = null

    private val binder = LocalBinder()

    private val alarmUseCase: AlarmUseCase
        get() = componentRoot.alarmUseCase

    /**
     * The binder exposes no methods.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        Timber.d("onDestroy()")
        job?.let { job ->
            job.cancel()
        }
        logCaptureUseCase.stop()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (logCaptureUseCase.isRunning()) {
            Timber.i("Starting log service: already running")
        } else {
            Timber.i("Starting log service: starting up")
            // start() returns as soon as it has launched its own coroutine, so this job finishes
            // almost at once. Capture is halted through stop(), not by cancelling the job.
            job?.let { job ->
                job.cancel()
            }
            job = GlobalScope.launch {
                logCaptureUseCase.start()
            }
        }
        showNotification()
        setAlarm()
        // Tells the system not to recreate the service after it is killed.
        return START_NOT_STICKY
    }

    /**
     * Cancelling first under id 1 means the alarm counts from the latest start, not the first one.
     */
    private fun setAlarm() {
        Timber.d("setAlarm()")
        val pintent = BelroNiaService.getIntentStopLogging(this)
        alarmUseCase.cancel(pintent, 1)
        alarmUseCase.notifyIn(pintent, STOP_LOGGING_DELAY, 1)
    }

    private fun showNotification() {
        val intent = LogCaptureActivity.getIntent(this, true)
        val pContentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val intentCT = LogCaptureActivity.getCreateTicketIntent(this)
        val pCTIntent = PendingIntent.getActivity(this, 0, intentCT, PendingIntent.FLAG_IMMUTABLE)
        // The current time truncated to Int gives each start its own notification id.
        val id = System.currentTimeMillis()
        // Posted on channel "service", which must already exist on Android 8 and later.
        val notification = NotificationCompat.Builder(this, "service")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_outline_bug_report_24)
                .setContentTitle("Call Assistant Logs Collector")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory("service")
                .setContentIntent(pContentIntent)
                .addAction(R.drawable.ic_outline_bug_report_24, getString(R.string.capture_create_ticket), pCTIntent)
                .build()
        startForeground(id.toInt(), notification)
    }

}
