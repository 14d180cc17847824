/*
 * Plays raw resources or file descriptors through one MediaPlayer tied to an activity's lifecycle
 * and reports playback stages to listeners. The resource path swaps in a freshly created player
 * and starts it at once. The descriptor path reuses the current player, prepares it asynchronously
 * and starts it from the prepared callback, notifying onPreparing, onPrepared, onComplete and
 * onError along the way. The player is released when the activity is destroyed.
 */
package com.belronia.android.device.audio

import android.media.MediaPlayer
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.belronia.android.R
import com.belronia.android.common.ScreenNavigator
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import timber.log.Timber
import java.io.FileDescriptor

/**
 * Implementation of [MediaUseCase].
 * Represents just a wrapper over [MediaPlayer].
 */
class MediaUseCaseImpl(
    private val act: AppCompatActivity,
    private val screenNavigator: ScreenNavigator
)
    : BaseObservableImpl
    <MediaUseCase.Listener>(),
    MediaUseCase,
    LifecycleObserver {

    //region constructor
    init {
        // Registering in init ties onDestroy to the activity's ON_DESTROY event.
        act.lifecycle.addObserver(this)
    }

    // play(id) replaces this instance, so callbacks must go through the field rather than a
    // captured player.
    private var mediaPlayer = MediaPlayer()

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        try {
            mediaPlayer.release()
        }
        catch (th : Exception) {
            Timber.e(th)
        }
    }
    //endregion

    //region MediaUseCase implementation
    override fun pause() {
        try {
            mediaPlayer.stop()
        }
        catch (th : Exception) {
            Timber.e(th)
        }
    }

    override fun play(id: Int) {
        try {
            mediaPlayer.reset()
            val previousPlayer = mediaPlayer
            // MediaPlayer.create returns a prepared player, so start can follow directly; the old
            // one is released only after the new one exists.
            mediaPlayer = MediaPlayer.create(
                act, id)
            previousPlayer.release()
            // Resource playback only shows a toast on error; listeners get no callback and no
            // completion listener is set.
            mediaPlayer.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(mediaPlayer: MediaPlayer, p1: Int, p2: Int): Boolean {
                    screenNavigator.showLongToast(
                        R.string.unknown_error)
                    return false
                }
            })
            mediaPlayer.start()
        }
        catch (th : Exception) {
            Timber.w(th)
        }
    }

    override fun play(fd: FileDescriptor) {
        try {
            // reset returns the player to the idle state, so setDataSource is legal even after an
            // earlier playback.
            mediaPlayer.reset()
            mediaPlayer.setDataSource(fd)
            mediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mediaPlayer: MediaPlayer?) {
                    for (listener in getListeners()) {
                        listener.onComplete()
                    }
                }
            })
            mediaPlayer.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(mediaPlayer: MediaPlayer, p1: Int, p2: Int): Boolean {
                    screenNavigator.showLongToast(
                        R.string.unknown_error)
                    for (listener in getListeners()) {
                        listener.onError()
                    }
                    // Returning false makes MediaPlayer also call onCompletion, so listeners can
                    // get onError followed by onComplete.
                    return false
                }
            })
            mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mediaPlayer: MediaPlayer) {
                    for (listener in getListeners()) {
                        listener.onPrepared()
                    }
                    // Starts whichever player the field holds when the callback runs.
                    this@MediaUseCaseImpl.mediaPlayer.start()
                }
            })

            // onPreparing is sent only after prepareAsync returns, so a synchronous failure skips
            // it and goes to the catch.
            mediaPlayer.prepareAsync()
            for (listener in getListeners()) {
                listener.onPreparing()
            }
        }
        catch (th : Exception) {
            // Descriptor failures are logged and reported as onError, while play(id) only logs
            // them.
            Timber.w(th)
            for (listener in getListeners()) {
                listener.onError()
            }
        }
    }
    //endregion
}
