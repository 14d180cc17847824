package com.belronia.android.device.video

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import timber.log.Timber

class VideoUseCaseImpl : BaseObservableImpl<VideoUseCase.Listener>(), VideoUseCase {


    private var videoView: VideoView? = null

    private var videoController: VideoController? = null

    /**
     * Simple video controller
     */
    private fun getController(): VideoController? {
        // Built lazily for the current view. It stays null while no view is set, so play before
        // onCreate or after onDestroy does nothing.
        if (videoController == null) {
            videoController = videoView?.let { VideoController(it) }
        }
        return videoController
    }

    /**
     * Must be called by activity on its onCreate()
     */
    override fun onCreate(videoView: VideoView) {
        Timber.d("onCreate()")
        this.videoView = videoView
    }


    /**
     * Must be called by activity on its onDestroy()
     */
    override fun onDestroy() {
        Timber.d("onDestroy()")
        // A controller may be created here just to stop, so listeners get onVideoStopped even if
        // play was never called.
        getController()?.stop()
        // Clear resources references
        videoController = null
        // Dropping both references lets a later onCreate bind a new view, with a fresh controller
        // built for it.
        videoView = null
    }

    /**
     * Play video from [uri]
     */
    override fun play(uri: Uri) {
        getController()?.play(uri)
    }

    private companion object {
        val TAG: String? = VideoUseCaseImpl::class.simpleName
    }

    private inner class VideoController(private val videoView: VideoView) {

        /**
         * [MediaController]
         */
        private val mediaController: MediaController = MediaController(videoView.context)

        init {
            /*
             * Attach media controller
             */
            videoView.setMediaController(mediaController)

            /*
             * Video finish play
             */
            videoView.setOnCompletionListener { mp ->
                listeners.forEach { it.onVideoPlayComplete() }
            }

            /**
             * Video error
             */
            videoView.setOnErrorListener { _, what, _ ->
                Timber.e("ERROR $what")
                listeners.forEach { it.onVideoFail() }
                // Returning true marks the error as handled, so VideoView does not also fire the
                // completion listener.
                true
            }
        }

        /**
         * Play video from [uri]
         */
        fun play(uri: Uri) {
            // Setting a new URI on the same view replaces any current playback.
            videoView.setVideoURI(uri)
            videoView.start()
        }

        /**
         * Stop video
         */
        fun stop() {
            Timber.d("Stopping")
            videoView.suspend()
            listeners.forEach { it.onVideoStopped() }
        }
    }

}
