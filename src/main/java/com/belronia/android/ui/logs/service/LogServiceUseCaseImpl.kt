/*
 * Drives the collector service from the capture use case. start wipes the old files and the logcat
 * buffer before launching the service. If capture is already running, start first stops it and
 * restarts once the stop callback arrives. Registering in init lets this object hear every stop
 * notification.
 */
package com.belronia.android.ui.logs.service

import android.content.Context
import timber.log.Timber

class LogServiceUseCaseImpl constructor(
    private val context: Context,
    private val logCaptureUseCase: LogCaptureUseCase
) : LogServiceUseCase, LogCaptureUseCase.Listener {

    /**
     * Set only while waiting for the stop callback that should trigger a fresh start.
     */
    private var restart = false

    init {
        logCaptureUseCase.registerListener(this)
    }

    override fun start() {
        if (logCaptureUseCase.isRunning()) {
            Timber.d("start()->restart()")
            restart = true
            logCaptureUseCase.stop()
        } else {
            Timber.d("start()")
            clearAndStart()
        }
    }

    override fun stop() {
        Timber.d("stop()")
        logCaptureUseCase.stop()
        LogCollectorService.stop(context)
    }

    override fun onLogCaptured(msg: String, captured: Long) {
    }

    override fun logWasStopped() {
        if (restart) {
            Timber.d("onLogContinuousStopped()->start()")
            restart = false
            clearAndStart()
        }
    }

    private fun clearAndStart() {
        logCaptureUseCase.removeFile()
        logCaptureUseCase.clearLog()
        LogCollectorService.start(context)
    }

}
