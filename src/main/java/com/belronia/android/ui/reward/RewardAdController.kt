/*
 * Runs one reward screen. If the intent has a video URL, it plays that through VideoUseCase;
 * otherwise it loads and shows a reward ad through AdsUseCase. Each path ends through
 * screenNavigator, with RESULT_OK on completion and RESULT_CANCELED on failure. The controller
 * observes the lifecycle from construction, registers with adsUseCase on ON_CREATE, and on
 * ON_DESTROY unregisters from everything, removes the ad and drops any pending delayed finish.
 */
package com.belronia.android.ui.reward

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.widget.VideoView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.device.video.VideoUseCase
import com.belronia.android.feature.AdsUseCase
import com.belronia.android.feature.internal.RewardUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

class RewardAdController(
    private val viewMvc: RewardAdViewMvc,
    lifecycle: Lifecycle,
    private val rewardUseCase: RewardUseCase,
    private val adsUseCase: AdsUseCase,
    private val screenNavigator: BoundScreenNavigator,
    private val videoUseCase: VideoUseCase,
    private val preferenceUseCase: PreferenceUseCase
) : LifecycleObserver,
    AdsUseCase.ControllerListener,
    AdsUseCase.Listener,
    VideoUseCase.Listener {

    private var adController: AdsUseCase.Controller? = null

    private var incomingVideoUri: String? = null

    private val handler = Handler()

    fun setVideoView(videoView: VideoView?) {

    }

    private val closing = AtomicBoolean(false)

    init {
        // Added in init, so the controller then receives the ON_CREATE and ON_DESTROY events
        // handled below.
        lifecycle.addObserver(this)
    }

    fun parseExtras(i: Intent?) {
        // A missing intent or extra leaves this null, which selects the ad-network branch.
        incomingVideoUri = i?.getStringExtra("video_url")
        incomingVideoUri?.let { url ->
            viewMvc.setVideoViewVisible(true)
            videoUseCase.apply {
                // The video use case gets the view's VideoView before this controller registers
                // and playback starts.
                onCreate(viewMvc.getVideoView())
                registerListener(this@RewardAdController)
                Timber.d("Playing $url")
                play(Uri.parse(url))
            }
        } ?: run {
            // play from ad network
            viewMvc.setVideoViewVisible(false)
            Timber.d("Playing normal reward ad")
            // Kept so that onDestroy can unregister from the ad and remove it.
            adController = adsUseCase.loadRewardAd().show()
            adController?.registerListener(this)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        Timber.d("onCreate()")
        adsUseCase.registerListener(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        Timber.d("onDestroy()")
        // Unregistering comes before removal, so removing the ad sends no further callbacks here.
        adController?.unregisterListener(this)
        adController?.remove()
        videoUseCase.onDestroy()
        videoUseCase.unregisterListener(this)
        // Cancels a pending delayed finish from onRewardAdCompleted if the screen ends first.
        handler.removeCallbacksAndMessages(null)
        adsUseCase.unregisterListener(this)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        adsUseCase.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRewardAdFailToShow(msg: String) {
        screenNavigator.finish(Activity.RESULT_CANCELED)
    }

    override fun onVideoFail() {
        screenNavigator.finish(Activity.RESULT_CANCELED)
    }

    override fun onVideoPlayComplete() {
        Timber.d("onVideoPlayComplete()")
        // Stores the completion time in milliseconds under this key, then finishes with OK.
        preferenceUseCase.setSharedPreference("last_our_video_reward_play", System.currentTimeMillis())
        screenNavigator.finish(Activity.RESULT_OK)
    }

    override fun onVideoStopped() {
    }

    override fun onAdsActiveChanged(hasAds: Boolean) {
    }

    override fun onAdLoaded(controller: AdsUseCase.Controller) {
        // not used
    }

    override fun onRewardAdCompleted() {
        // The value returned by showSnackBarMessage is used as the delay in milliseconds, so the
        // message stays visible before the screen closes with OK.
        handler.postDelayed({ screenNavigator.finish(Activity.RESULT_OK) },
            screenNavigator.showSnackBarMessage(rewardUseCase.msgAdWatched).toLong())
    }

    override fun onRewardAdFailed(msg: String) {
        screenNavigator.finish(Activity.RESULT_CANCELED)
    }

    companion object {
        private val TAG = RewardAdController::class.simpleName
    }
}
