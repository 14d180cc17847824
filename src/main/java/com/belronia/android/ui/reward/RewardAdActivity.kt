/*
 * Full-screen activity that shows a reward, either a given video or an ad-network reward ad.
 * onCreate sets up the window, optionally forces landscape, and sets the default result to
 * cancelled. It then builds the view MVC and controller and lets the controller read the intent,
 * which starts playback. A later intent is parsed again by the same controller. The companion
 * builds the launching intents.
 */
package com.belronia.android.ui.reward

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.widget.FrameLayout
import android.widget.VideoView

import com.belronia.android.R
import com.belronia.android.ui.base.BaseActivity

class RewardAdActivity : BaseActivity() {

    private lateinit var controller: RewardAdController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setLightsOn()
        setScreenOn()

        intent?.apply {
            if (getBooleanExtra(EXTRA_FORCE_LANDSCAPE, false)) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }

        setContentView(R.layout.main_frame)

        hideActionBar()

        // Cancelled is the default, so leaving before the controller finishes with RESULT_OK
        // returns RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED)

        findViewById<FrameLayout>(R.id.content).let { layout ->
            viewMvcFactory.allocRewardAdViewMvc(layout).let { mvc ->
                controller = controllerFactory.allocRewardAdController(lifecycle, mvc).also {
                    it.setVideoView(findViewById<VideoView>(R.id.video_view))
                    // Parsing the extras starts playback right away.
                    it.parseExtras(intent)
                }
                layout.addView(mvc.rootView)
            }
        }
    }

    override fun onNewIntent(i: Intent?) {
        super.onNewIntent(i)
        // Parses again on the existing controller. A null intent yields no video URL, so the
        // ad-network path runs.
        controller.parseExtras(i)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        controller.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

        private const val EXTRA_FORCE_LANDSCAPE = "force_landscape"

        /**
         * This key must match the literal "video_url" that RewardAdController reads.
         */
        private const val EXTRA_VIDEO_URL = "video_url"

        /**
         * Carries no extras, so the controller falls back to an ad-network reward.
         * FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, RewardAdActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        fun newInstance(
            context: Activity,
            url: Uri,
            forceLandscape: Boolean,
            requestCode: Int?
        ) {
            val intent = Intent(context, RewardAdActivity::class.java).apply {
                putExtra(EXTRA_VIDEO_URL, url.toString())
                putExtra(EXTRA_FORCE_LANDSCAPE, forceLandscape)
            }
            // With a request code, such as 7, the caller gets the result in onActivityResult with
            // that code. With null, no result is returned.
            requestCode?.let {
                context.startActivityForResult(intent, it)
            } ?: run {
                context.startActivity(intent)
            }
        }
    }
}
