/*
 * Makes a view pulse by animating its alpha. With the defaults it waits 20 ms, fades from
 * invisible to opaque over 250 ms, then reverses, and repeats until clearAnimation is called.
 */
@file:JvmName("ConnectionStatusUseCaseImplKt")

package com.belronia.android.ui.call.common

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

fun View.blink(
    repeatCount: Int = Animation.INFINITE,
    duration: Long = 250,
    startOffset: Long = 20,
    fromAlpha: Float = 0.0f,
    toAlpha: Float = 1.0f,
    repeatMode: Int = Animation.REVERSE
) {
    val alphaAnim = AlphaAnimation(fromAlpha, toAlpha).apply {
        this.duration = duration
        this.startOffset = startOffset
        this.repeatMode = repeatMode
        this.repeatCount = repeatCount
    }
    startAnimation(alphaAnim)
}
