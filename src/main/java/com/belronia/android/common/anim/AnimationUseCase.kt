/*
 * Declares fade-in and fade-out operations on a View, each returning an Animation; fade-in
 * defaults to 300 and false.
 */
package com.belronia.android.common.anim

import android.view.View
import android.view.animation.Animation

interface AnimationUseCase {
    fun fadeIn(view: View, duration: Int = 300, callDestroyed: Boolean = false): Animation
    fun fadeOut(view: View): Animation
}
