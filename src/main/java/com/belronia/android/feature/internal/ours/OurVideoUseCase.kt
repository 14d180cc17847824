/*
 * Exposes whether the video should play, plus a call that launches it.
 */
package com.belronia.android.feature.internal.ours

interface OurVideoUseCase {

    val shouldPlayOurVideo: Boolean

    val remoteIndicatesShouldPlay: Boolean

    fun playOurVideo(toolbarColor: Int?): Boolean
}
