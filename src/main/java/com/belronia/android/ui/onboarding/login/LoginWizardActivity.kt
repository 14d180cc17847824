/*
 * Hosts the login wizard by inflating the get-started slide and building the view and controller
 * through the base activity's factories. Lifecycle, new-intent and instance-state callbacks are
 * forwarded to the controller. The companion builds and launches the activity's intent, retrying
 * with a new-task flag when the first start fails.
 */
package com.belronia.android.ui.onboarding.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.AndroidRuntimeException
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.FrameLayout

import com.belronia.android.R
import com.belronia.android.party.events.EventData
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import com.jaeger.library.StatusBarUtil

import timber.log.Timber

class LoginWizardActivity : BaseActivity() {

    private lateinit var controller: LoginWizardControl
    private lateinit var viewMvc: LoginWizardViewMvc

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate()")
        setContentView(R.layout.activity_main_frame)

        StatusBarUtil.setTransparent(this);
        UI.setCurrentActivity(this)

        // Phones are locked to portrait; tablets keep free rotation.
        if (!Utils.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setTitle(R.string.login)
        val content = findViewById<FrameLayout>(R.id.content)

        val layoutInflater = LayoutInflater.from(this)

        // Content is passed only for layout params; attachToRoot false means the view is added
        // below via viewMvc.rootView.
        val contentLayout =
            layoutInflater
                .inflate(R.layout.welcome_slide_get_started, content, false) as ViewGroup
        viewMvc = viewMvcFactory.allocLoginWizardViewMvc(contentLayout)
        controller = controllerFactory.allocLoginWizardControl(this, viewMvc)

        content.addView(viewMvc.rootView)

        boundComponentRoot.invitationUseCase.checkInvite(intent)

        // Routes the launch intent through the same controller path as later intents, and does so
        // before controller.onCreate runs.
        onNewIntent(intent)
        controller.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        controller.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        controller.onNewIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up navigation logs the close event and finishes without returning a result.
                events.logEvent(EventData.LOGIN_CLOSE)
                finish()
                true
            }
            else -> false
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        controller.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        controller.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * Starts the wizard and returns the same intent, carrying the login and reset_on_fail
         * extras.
         */
        fun newInstance(context: Context, resetOnFail: Boolean, newTask: Boolean): Intent {
            val greetingsIntent = Intent(context, LoginWizardActivity::class.java)
            if (newTask) {
                greetingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            greetingsIntent.putExtra("login", true)
            greetingsIntent.putExtra("reset_on_fail", resetOnFail)

            // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
            // throws AndroidRuntimeException, so the catch adds the flag and retries once; a
            // second failure propagates to the caller.
            try {
                context.startActivity(greetingsIntent)
            } catch (e: AndroidRuntimeException) {
                // FLAG_ACTIVITY_NEW_TASK might be missing, adding and trying again
                if (!newTask) {
                    greetingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(greetingsIntent)
            }
            return greetingsIntent
        }

        /**
         * Launches for a result under requestCode with no extras, so the reset_on_fail and login
         * values are absent.
         */
        fun newInstance(context: Activity, requestCode: Int) {
            val greetingsIntent = Intent(context, LoginWizardActivity::class.java)
            context.startActivityForResult(greetingsIntent, requestCode)
        }
    }
}
