/*
 * Inflates the reward layout without attaching it to the container, so the caller must add
 * rootView itself, as RewardAdActivity does. The VideoView is looked up once, and callers can show
 * or hide it or get it for playback.
 */
package com.belronia.android.ui.reward

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView

import com.belronia.android.R
import com.belronia.libs.recover.common.observable.ViewMvcImpl

class RewardAdViewMvcImpl(inflater: LayoutInflater, container: ViewGroup?) : ViewMvcImpl(),
    RewardAdViewMvc {

    override val rootView: View = inflater.inflate(R.layout.content_reward_ad, container, false)

    private val videoView = findViewById<VideoView>(R.id.video_view)

    override fun setVideoViewVisible(visible: Boolean) {
        videoView.apply {
            // GONE rather than INVISIBLE, so the hidden video takes no layout space.
            visibility = when (visible) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    override fun getVideoView() = videoView
}
