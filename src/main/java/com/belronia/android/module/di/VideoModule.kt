/*
 * Gives callers the video call use case, wrapped in a Ref.
 */
package com.belronia.android.module.di

import com.belronia.android.common.video.VideoCallUseCase
import com.belronia.android.di.Ref

interface VideoModule {
    val videoCallUseCase: Ref<VideoCallUseCase>
}
