/*
 * Singleton function object returning a new VideoUseCaseImpl from each invoke.
 */
package com.belronia.android.di

import com.belronia.android.device.video.VideoUseCaseImpl

internal object VideoUseCaseProvider : () -> VideoUseCaseImpl {

    override fun invoke() = VideoUseCaseImpl()
}
