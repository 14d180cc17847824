/*
 * Declares a log capture contract whose listeners hear each captured line with the current
 * captured size, and when capture stops.
 */
package com.belronia.android.ui.logs.service

import com.belronia.libs.recover.common.observable.BaseObservable
import java.io.File

interface LogCaptureUseCase : BaseObservable<LogCaptureUseCase.Listener> {

    interface Listener {
        fun onLogCaptured(msg: String, captured: Long)
        fun logWasStopped()
    }

    fun start()
    fun stop()
    fun queryCapturedFile(): File?
    fun removeFile()
    fun clearLog()
    fun getLogSize(): Long
    fun isRunning(): Boolean

}
