/*
 * Hands out the video call use case from a component that VideoModuleProvider finds, or a stub
 * when it can't find one. A found component is cached; a missing one is looked up again on later
 * calls.
 */
package com.belronia.android.module.di

import android.content.Context
import com.belronia.android.common.video.VideoCallUseCase
import com.belronia.android.common.video.VideoCallUseCaseStub
import com.belronia.android.di.Ref

class VideoModuleImpl(private val context: Context) : VideoModule {

    private var component: VideoComponent? = null
    private val stub = VideoCallUseCaseStub()

    private fun root(): VideoComponent? {

        component?.let { return it }
        // A null result is stored too, but the null check above lets the next call try again.
        component = VideoModuleProvider.root(context)

        return component
    }

    override val videoCallUseCase: Ref<VideoCallUseCase>
        get() = Ref {
            root()?.videoCallUseCase ?: stub
        }

}
