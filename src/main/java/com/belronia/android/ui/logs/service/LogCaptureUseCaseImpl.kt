/*
 * Captures this process's logcat output into a text file in the app's external files directory and
 * packs it into a zip on request. start launches a coroutine that runs logcat for this pid,
 * appending each line and telling listeners, until the shared running flag is cleared or the
 * stream ends; only then is logWasStopped sent. queryCapturedFile reuses the text file if present,
 * else fills it with a one-time dump, then rewrites the zip from it.
 */
package com.belronia.android.ui.logs.service

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.nio.channels.Channels
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets

class LogCaptureUseCaseImpl(
        private val context: Context
) : BaseObservableImpl<LogCaptureUseCase.Listener>(), LogCaptureUseCase {

    private val running = AtomicBoolean(false)

    override fun isRunning(): Boolean = running.get()

    /**
     * Runs logcat -c to clear the log buffer. The process is started but not waited on, and a
     * failure to start is only logged.
     */
    override fun clearLog() {
        Timber.i("clearLog()")
        val command: MutableList<String> = ArrayList<String>()
        command.add("logcat")
        command.add("-c")
        try {
            ProcessBuilder()
                    .command(command)
                    .redirectErrorStream(true)
                    .start()
        } catch (e: IOException) {
            Timber.e(e)
        }
    }

    /**
     * Returns at once, because the capture itself runs on GlobalScope. Nothing happens if external
     * storage isn't mounted or the running flag is already set.
     */
    override fun start() {
        if (!isExternalStorageAvailable()) {
            Timber.e("captureStart(): No external storage available")
            return
        }
        if (running.get()) {
            Timber.i("captureStart(): ignored already running")
            return
        }
        val txtFile = getTxtFile()
        if (!txtFile.exists()) {
            Timber.i("captureStart(): new file created")
            txtFile.createNewFile()
        } else {
            Timber.i("captureStart(): using existing file")
        }
        GlobalScope.launch {
            captureOngoing { cap: String ->
                txtFile.appendText(cap, Charsets.UTF_8)
                txtFile.appendText("\n", Charsets.UTF_8)
                listeners.forEach { listener ->
                    listener.onLogCaptured(cap, txtFile.length())
                }
            }
        }
    }

    override fun getLogSize(): Long = getTxtFile().length()

    /**
     * With a capture running, only the flag is cleared: the loop in capture notices it after its
     * next line, and captureOngoing then sends logWasStopped. Otherwise listeners are told at
     * once, so a caller waiting for the callback still gets one.
     */
    override fun stop() {
        if (running.get()) {
            Timber.i("captureStop()")
            running.set(false)
        } else {
            notifyStopped()
        }
    }

    override fun queryCapturedFile(): File? = queryZipFile()

    override fun removeFile() {
        removeFile(getTxtFile())
        removeFile(getZipFile())
    }

    private fun removeFile(file: File) {
        if (file.exists()) {
            try {
                file.delete()
            } catch (e: SecurityException) {
                Timber.e(e)
            }
        }
    }

    /**
     * Returns an existing text file untouched; otherwise the blocking one-time dump writes it, and
     * appendText creates it on the first line. Both paths return a File.
     */
    private fun queryTxtFile(): File? {
        val txtFile = getTxtFile()
        if (txtFile.exists()) {
            Timber.d("queryTxtFile(): existing ${txtFile.absolutePath}, size ${txtFile.length()}")
            return txtFile
        }

        captureOneTime { cap: String ->
            txtFile.appendText(cap, Charsets.UTF_8)
            txtFile.appendText("\n", Charsets.UTF_8)
        }

        Timber.d("queryTxtFile(): fresh ${txtFile.absolutePath}, size ${txtFile.length()}")
        return txtFile
    }

    /**
     * The zip is rebuilt on each call, and its File is returned whether or not zipFile managed to
     * write it.
     */
    private fun queryZipFile(): File? {
        var result: File? = null
        val file = queryTxtFile()
        if (file != null) {
            val zipFile = getZipFile()
            val zipFilePath = zipFile.path
            zipFile(file, zipFilePath)
            result = zipFile

            Timber.d("queryZipFile(): ${result!!.absolutePath}, size ${result.length()}")
        }
        return result
    }

    private fun getTxtFile(): File = File(getAppDataDirectory(), "belronia.txt")

    private fun getZipFile(): File = File(getAppDataDirectory(), "belronia.zip")

    /**
     * May be null; File(null, name) then resolves to the bare relative name.
     */
    private fun getAppDataDirectory(): File? = context.getExternalFilesDir(null)

    /**
     * Reads the whole log into memory as lines rejoined with "\n", which drops a trailing newline,
     * and stores it as one entry named after the text file.
     */
    private fun zipFile(logFile: File, zipFilePath: String) {
        if (!isExternalStorageAvailable()) return
        try {
            val logRecord: String = listToString(fileToList(logFile))

            val fos = FileOutputStream(zipFilePath)
            val zos = ZipOutputStream(fos)
            zos.putNextEntry(ZipEntry(logFile.name))
            zos.write(logRecord.toByteArray(Charsets.UTF_8))
            zos.closeEntry()
            zos.close()

        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Any failure yields an empty list, so the zip then holds an empty entry.
     */
    private fun fileToList(file: File): List<String> {
        var recordList: List<String> = emptyList()
        try {
            val fis = FileInputStream(file)
            // Creates a FileChannel
            val raf = RandomAccessFile(file, "rw")
            // With FileChannel you wraps methods which requires InputStream parameter
            val inputStream: InputStream = Channels.newInputStream(raf.channel)
            recordList = streamToList(inputStream)
            fis.close()
        } catch (e: Exception) {
            Timber.e(e)
        }
        return recordList
    }

    /**
     * Exceptions propagate to fileToList, and the reader is closed in every case.
     */
    @Throws(Exception::class)
    private fun streamToList(inputStream: InputStream): List<String> {
        var reader: BufferedReader? = null
        return try {
            reader = BufferedReader(InputStreamReader(inputStream), 8192)
            reader.readLines().toCollection(LinkedList())
        } finally {
            reader?.safeClose()
        }
    }

    private fun BufferedReader.safeClose() = safeClose(this)

    /**
     * Null is ignored, and an IOException from close is swallowed.
     */
    private fun safeClose(c: Closeable?) {
        if (c == null) {
            return
        }
        try {
            c.close()
        } catch (ignored: IOException) {
        }
    }

    private fun listToString(list: List<String>): String = TextUtils.join("\n", list)

    private fun isExternalStorageAvailable(): Boolean = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    private fun notifyStopped() = listeners.forEach { listener -> listener.logWasStopped() }

    /**
     * Blocks the calling coroutine until capture ends, then sends logWasStopped. This also happens
     * when logcat fails to start.
     */
    internal fun captureOngoing(callback: (String) -> Unit) {
        val pid = android.os.Process.myPid()
        val command: MutableList<String> = ArrayList<String>()
        command.add("logcat")
        command.add("--pid=$pid")
        capture(command, callback)
        notifyStopped()
    }

    private fun captureOneTime(callback: (String) -> Unit) {
        val pid = android.os.Process.myPid()
        // 18 * 60 * 60 = 64800 seconds back from now, passed as the -t start time.
        val duration = 18 /*h*/ * 60 /*m*/ * 60 /*s*/
        // Example: at 1,000,000 s since the epoch, since is 935,200, which is sent as
        // "935200.000".
        val since = System.currentTimeMillis() / 1000 - duration
        val command: MutableList<String> = ArrayList<String>()
        command.add("logcat")
        command.add("--pid=$pid")
        command.add("-t")
        command.add("$since.000")
        // The time format prefixes each line with its date and time. With -t, logcat dumps and
        // exits, so the loop ends when the stream runs dry.
        command.add("-v")
        command.add("time")
        capture(command, callback)
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun capture(command: MutableList<String>, callback: (String) -> Unit) {
        val process: Process
        try {
            process = ProcessBuilder()
                    .command(command)
                    .redirectErrorStream(true)
                    .start()
        } catch (e: IOException) {
            Timber.e(e)
            return
        }
        running.set(true)

        process.inputStream?.let { stdin ->
            val reader = BufferedReader(InputStreamReader(stdin))
            // The flag is checked only between lines, so a stop waits for readLine to return. A
            // read IOException leaves line null, which ends the loop the same way end of stream
            // does.
            while (running.get()) {
                var line: String? = null
                try {
                    line = reader.readLine()
                } catch (ignored: IOException) {
                }
                if (line != null) {
                    callback.invoke(line)
                } else {
                    running.set(false)
                }
            }
            reader.close()
        }
        // Ends the logcat process whether it finished on its own or was stopped through the flag.
        process.destroy()
    }
}
