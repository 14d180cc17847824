/*
 * View contract for the reward screen, which shows or hides its VideoView and exposes it for
 * playback.
 */
package com.belronia.android.ui.reward

import android.widget.VideoView

import com.belronia.libs.recover.common.observable.ViewMvc

interface RewardAdViewMvc : ViewMvc {

    fun setVideoViewVisible(visible: Boolean)

    fun getVideoView(): VideoView
}
