/*
 * Hosts the log capture screen. onCreate builds the log view and its controller, adds the view to
 * the content frame and handles the incoming intent. Callers start it with getIntent or
 * newInstance, or with getCreateTicketIntent, which adds the create-ticket action.
 */
package com.belronia.android.ui.logs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup

import com.belronia.android.R
import com.belronia.android.di.ControllerFactory
import com.belronia.android.ui.base.BaseActivity

class LogCaptureActivity : BaseActivity() {
    private lateinit var controller: LogCaptureController

    private fun parseIntent(intent: Intent?) {
        // A null intent, or any other action, does nothing.
        when (intent?.action) {
            ACTION_CREATE_TICKET -> {
                controller.createTicket()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_frame)
        // The view is inflated with no parent and added to the content frame below.
        val shutterImageViewMvc = viewMvcFactory.allocLogViewMvc(null)
        controller =
            controllerFactory.allocLogCaptureController(lifecycle, shutterImageViewMvc)
        val content = findViewById<ViewGroup>(R.id.content)
        content.addView(shutterImageViewMvc.rootView)
        // The intent is handled only on a fresh start, so a recreated activity does not create the
        // ticket again.
        if (savedInstanceState == null) {
            parseIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // While the activity is running, a repeated intent reaches the existing controller here.
        parseIntent(intent)
    }

    companion object {
        fun newInstance(context: Context) {
            context.startActivity(getIntent(context))
        }

        fun getIntent(
            context: Context,
            newTask: Boolean = false,
        ): Intent {
            return Intent(context, LogCaptureActivity::class.java).also {
                if (newTask) {
                    // The new-task flag is needed when starting from a context that is not an
                    // activity.
                    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            }
        }

        private const val ACTION_CREATE_TICKET = "create_ticket"

        fun getCreateTicketIntent(
            context: Context,
            newTask: Boolean = false,
        ): Intent =
            getIntent(context, newTask).also {
                it.action = ACTION_CREATE_TICKET
            }
    }
}
