/*
 * Supplies the video call use case from the video module's component.
 */
package com.belronia.android.module.di

import com.belronia.android.common.video.VideoCallUseCase

interface VideoComponent {
    val videoCallUseCase: VideoCallUseCase
}
