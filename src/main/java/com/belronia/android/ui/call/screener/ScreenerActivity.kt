/*
 * Hosts the call screening screen. It builds the view and controller, then turns each launch
 * intent into ScreenerController.Params for the controller, both at creation and on every later
 * intent. The companion writes Params as string and boolean extras, and parse reads the same keys
 * back, so the key names on both sides must match. The launch helpers either start the activity
 * directly with a new task flag, or mark a caller's intent for restore and start it.
 */
package com.belronia.android.ui.call.screener

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.FrameLayout
import com.belronia.android.R
import com.belronia.android.data.CallAction
import com.belronia.android.data.CustomCallAction
import com.belronia.android.ui.base.BaseActivity
import timber.log.Timber

class ScreenerActivity : BaseActivity() {

    private lateinit var controller: ScreenerController

    /**
     * A null intent is ignored. Otherwise the navigator receives the intent before the controller
     * is initialised, and controller must already be assigned by onCreate.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent != null) {
            componentRoot.callNavigator.screeningCallSetIntent(intent)
            controller.init(
                parse(intent)
            )
        }
    }

    /**
     * Order matters here: setContentView must run before the content lookup, and controller must
     * be assigned before handleIntent reads the lateinit field. The navigator receives the launch
     * intent here and again inside handleIntent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate()")
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        componentRoot.callNavigator.screeningCallSetIntent(intent)
        setOrientationPortrait()
        setLightsOn()
        setScreenOn()
        setContentView(R.layout.main_frame)
        hideActionBar()
        val contentHost = findViewById<FrameLayout>(R.id.content)
        val viewMvc = viewMvcFactory.allocScreenerViewMvc(contentHost)
        controller = controllerFactory.allocScreenerController(lifecycle, viewMvc)
        contentHost.addView(viewMvc.rootView)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    companion object {
        /**
         * A missing string extra comes back as null and a missing flag as false. Operation is
         * never read, so it stays null. Note that screener_recover fills isScreenerCall and
         * screener_restore fills isDeviceCall.
         */
        private fun parse(intent: Intent): ScreenerController.Params {
            return ScreenerController.Params(
                callSid = intent.getStringExtra("call_id"),
                url = intent.getStringExtra("screener_audio"),
                textToSpeak = intent.getStringExtra("screener_text"),
                language = intent.getStringExtra("screener_lang"),
                isScreenerCall = intent.getBooleanExtra("screener_recover", false),
                isDeviceCall = intent.getBooleanExtra("screener_restore", false),
                number = intent.getStringExtra("screener_contact")
            )
        }

        /**
         * Mirrors parse: null fields are left out, both booleans are always written and operation
         * is not carried. The intent is returned unstarted and has no task flag.
         */
        fun getIntent(context: Context, params: ScreenerController.Params): Intent {
            val contact = Intent(context, ScreenerActivity::class.java)
            if (params.callSid != null) {
                contact.putExtra("call_id", params.callSid)
            }
            if (params.url != null) {
                contact.putExtra("screener_audio", params.url)
            }
            if (params.textToSpeak != null) {
                contact.putExtra("screener_text", params.textToSpeak)
            }
            if (params.language != null) {
                contact.putExtra("screener_lang", params.language)
            }
            contact.putExtra("screener_recover", params.isScreenerCall)
            contact.putExtra("screener_restore", params.isDeviceCall)
            if (params.number != null) {
                contact.putExtra("screener_contact", params.number)
            }
            return contact
        }

        /**
         * For custom actions, the action's text, language, url and number (as contact) are passed
         * on. Any other action starts the screen with only its call id.
         */
        fun newInstance(context: Context, callAction: CallAction) {
            val contact = Intent(context, ScreenerActivity::class.java)
                .putExtra("call_id", callAction.id)
            if (callAction is CustomCallAction) {
                // Both branches end in the private overload, which adds FLAG_ACTIVITY_NEW_TASK, so
                // context need not be an Activity.
                newInstance(
                    context,
                    callAction.id,
                    callAction.text,
                    callAction.language,
                    callAction.url,
                    callAction.number
                )
            } else {
                newInstance(context, callAction.id, null, null, null, null)
            }
        }

        /**
         * Mutates the caller's intent so that parse sees isScreenerCall and isDeviceCall as true.
         * Its other extras and flags are kept as given.
         */
        fun restore(context: Context, intent: Intent) {
            intent.putExtra("screener_recover", true)
            intent.putExtra("screener_restore", true)
            context.startActivity(intent)
        }

        private fun newInstance(
            context: Context,
            callId: String?,
            text: String?,
            language: String?,
            url: String?,
            contact: String?
        ) {
            val intent = Intent(context, ScreenerActivity::class.java)
            intent.putExtra("call_id", callId)
            // An empty url is treated like a missing one, so parse yields a null url for both ""
            // and null.
            if (url != null && url.isNotEmpty()) {
                intent.putExtra("screener_audio", url)
            }
            // Unlike url, these are written even when null, and getStringExtra then still returns
            // null, so parse gives the same result either way.
            intent.putExtra("screener_text", text)
            intent.putExtra("screener_lang", language)
            intent.putExtra("screener_contact", contact)
            // Starting an activity from a non-Activity context needs this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Starts the given intent unchanged, with no flags added.
         */
        fun newInstance(context: Context, intent: Intent) {
            context.startActivity(intent)
        }
    }
}
