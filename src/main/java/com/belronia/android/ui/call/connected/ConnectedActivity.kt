/*
 * Hosts the connected-call screen as a full-screen, portrait window that keeps the screen on.
 * onCreate builds the view and controller from the base activity's factories and passes the
 * controller parameters parsed from the launching intent. Later intents that reach this same
 * instance go to reinit instead. The companion builds the intents that open the screen, answer for
 * a caller, hang up, or bring an existing instance to the front.
 */
package com.belronia.android.ui.call.connected

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.FrameLayout
import com.belronia.android.R
import com.belronia.android.data.CallAction
import com.belronia.android.ui.base.BaseActivity

class ConnectedActivity : BaseActivity() {
    private lateinit var controller: ConnectedController

    /**
     * Missing extras stay null, and an absent or unknown op string becomes a null Operation.
     */
    private fun parse(intent: Intent) =
            ConnectedController.Params(
                    intent.getStringExtra(PARAM_CALL_ID),
                    intent.getStringExtra(PARAM_FROM),
                    ConnectedController.Operation.from(intent.getStringExtra(PARAM_OPERATION))
            )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setOrientationPortrait()
        setLightsOn()
        setScreenOn()
        setContentView(R.layout.main_frame)
        hideActionBar()
        val container = findViewById<FrameLayout>(R.id.content)

        val viewMvc = viewMvcFactory.allocConnectedViewMvc(container)
        // The root view is added to the container before init, so the controller starts with its
        // view already attached.
        controller = controllerFactory.allocConnectedController(this, viewMvc).also {
            container.addView(viewMvc.rootView)
            it.init(parse(intent))
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored, and the controller keeps its current state.
        if (intent != null)
            controller.reinit(parse(intent))
    }

    companion object {
        private const val PARAM_CALL_ID = "call_id"
        private const val PARAM_FROM = "from"
        private const val PARAM_OPERATION = "op"

        fun getIntent(context: Context, callId: String?, from: String?): Intent =
                Intent(context, ConnectedActivity::class.java).apply {
                    putExtra(PARAM_CALL_ID, callId)
                    putExtra(PARAM_FROM, from)
                }

        fun getAnswerIntent(context: Context, from: String?) =
                getIntent(context, null, from).apply {
                    putExtra(PARAM_OPERATION, ConnectedController.Operation.OP_ANSWER.text)
                }

        /**
         * Only the operation is set, so callId and from parse as null.
         */
        fun getHangupIntent(context: Context) =
                Intent(context, ConnectedActivity::class.java).apply {
                    putExtra(PARAM_OPERATION, ConnectedController.Operation.OP_HANGUP.text)
                }

        fun newInstance(context: Context, callAction: CallAction, from: String) {
            newInstance(context, callAction.id, from)
        }

        /**
         * NEW_TASK is needed to start an activity from a context that is not an activity, such as
         * a service.
         */
        fun newInstance(context: Context, callId: String?, from: String?) {
            getIntent(context, callId, from).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }.also { context.startActivity(it) }
        }

        /**
         * Any exception from startActivity is discarded, so callers get no signal when the screen
         * cannot be shown.
         */
        fun bringUpCurrentInstance(context: Context) {
            val intent = Intent(context, ConnectedActivity::class.java)
            try {
                context.startActivity(intent)
            } catch (ignored: Exception) { }
        }
    }
}
