/*
 * Drives the log capture screen. Lines from LogCaptureUseCase are gathered into logs, which the
 * view's adapter reads through count and queryText, and the captured size is shown as the status.
 * Listeners are registered on ON_CREATE and removed, with any pending callbacks, on ON_DESTROY.
 * Every change to logs and to the view is posted to the main looper.
 */
package com.belronia.android.ui.logs

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.belronia.android.R
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.wrapper.StringWrapper
import com.belronia.android.party.feedback.FeedbackUseCase
import com.belronia.android.ui.logs.service.LogCaptureUseCase
import com.belronia.android.ui.logs.service.LogServiceUseCase

import timber.log.Timber

class LogCaptureControllerImpl(
    lifecycle: Lifecycle,
    private val viewMvc: LogViewMvc,
    private val screenNavigator: BoundScreenNavigator,
    private val logServiceUseCase: LogServiceUseCase,
    private val logCaptureUseCase: LogCaptureUseCase,
    private val stringWrapper: StringWrapper,
    private val feedbackUseCase: FeedbackUseCase,
) : LogCaptureController, LifecycleObserver, LogViewMvc.Listener, LogCaptureUseCase.Listener {
    /**
     * This list is changed on the main thread: through handler posts, and in startup, which is run
     * from the posted task or from a reset click.
     */
    private val logs = ArrayList<String>()
    private val handler = Handler(Looper.getMainLooper())

    private val context: Context
        get() = viewMvc.rootView.context

    /**
     * The controller observes the lifecycle it is given, so the annotated methods below run on its
     * events.
     */
    init {
        lifecycle.addObserver(this)
    }

    @Synchronized
    private fun startup() {
        Timber.d("startup()")
        logs.clear()
        viewMvc.notifyDataChanged()
        // After a reset, the status shows the size the use case reports, not the now-empty list.
        updateSize(logCaptureUseCase.getLogSize())
        logServiceUseCase.start()
    }

    private fun updateSize(size: Long) {
        // The post lets callers on any thread update the status.
        handler.post {
            viewMvc.setStatus(stringWrapper.getString(R.string.capture_lines, size.toString()))
        }
    }

    override fun createTicket() {
        onCreateTicketClicked()
    }

    override val count: Int
        get() = logs.size

    override fun logWasStopped() {
        Timber.d("logWasStopped()")
        updateSize(logCaptureUseCase.getLogSize())
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        viewMvc.registerListener(this)
        logCaptureUseCase.registerListener(this)
        if (!logCaptureUseCase.isRunning()) {
            // Capture starts 1000 ms after ON_CREATE, and only if it is not already running. The
            // delayed task is cancelled if the screen is destroyed first.
            handler.postDelayed({ startup() }, 1000)
        }
    }

    override fun onCreateTicketClicked() {
        feedbackUseCase.feedback(context)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        viewMvc.unregisterListener(this)
        logCaptureUseCase.unregisterListener(this)
        // Removes the delayed startup and all pending updates, so none of them touch the view
        // after ON_DESTROY.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDoneClicked() {
        screenNavigator.finish()
    }

    override fun onLogCaptured(
        msg: String,
        fileSize: Long,
    ) {
        // The line is added, and scrolling happens, on the main thread. With 5 lines,
        // it scrolls to position 4.
        val line = msg.trim()
        handler.post {
            logs.add(line)
            viewMvc.scrollToPosition(logs.size - 1)
            viewMvc.notifyDataChanged()
            // The status shows the file size reported with this line.
            updateSize(fileSize)
        }
    }

    override fun onResetClicked() {
        Timber.d("onResetClicked()")
        startup()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        updateSize(logCaptureUseCase.getLogSize())
    }

    override fun queryText(position: Int): String {
        // Throws if position is outside 0 to count - 1.
        return logs[position]
    }
}
