package com.belronia.android.device.video

import android.net.Uri
import android.widget.VideoView
import com.belronia.libs.recover.common.observable.BaseObservable

/**
 * Listeners receive playback events. The activity must call onCreate before play, and onDestroy
 * when it is destroyed.
 */
interface VideoUseCase : BaseObservable<VideoUseCase.Listener> {

    /**
     * Must be called by activity on its onCreate()
     */
    fun onCreate(videoView: VideoView)

    /**
     * Must be called by activity on its onDestroy()
     */
    fun onDestroy()

    /**
     * Play video from [uri]
     */
    fun play(uri: Uri)

    /**
     * A listener that can be registered for listening for video events
     */
    interface Listener {

        /**
         * Called when video playback completes
         */
        fun onVideoPlayComplete()

        /**
         * Called when video playback fails
         */
        fun onVideoFail()

        /**
         * Called when video playback is stopped
         */
        fun onVideoStopped()

    }
}
