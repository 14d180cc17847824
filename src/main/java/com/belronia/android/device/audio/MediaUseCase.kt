package com.belronia.android.device.audio

import androidx.annotation.RawRes
import com.belronia.libs.recover.common.observable.BaseObservable
import java.io.FileDescriptor

/**
 * UseCase to play and control media for other usecases.
 */
interface MediaUseCase : BaseObservable<MediaUseCase.Listener> {
    /**
     * Listener for [MediaUseCase].
     */
    interface Listener {
        /**
         * Called when the media file is finish playing.
         */
        fun onComplete()

        /**
         * Called when an error occurs and this operation can't
         * be performed.
         */
        fun onError()

        /**
         * Called when media file is ready to be played.
         */
        fun onPrepared()

        /**
         * Called when the media file is starting preparing to play.
         */
        fun onPreparing()
    }

    /**
     * Stops the playing media file.
     */
    fun pause()

    /**
     * Play the media file with the given res [id].
     */
    fun play(@RawRes id : Int)

    /**
     * Play the media file with the given in file description [fd].
     */
    fun play(fd : FileDescriptor)
}
