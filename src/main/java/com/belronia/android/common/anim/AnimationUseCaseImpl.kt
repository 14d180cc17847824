/*
 * Implements AnimationUseCase by delegating to AnimationUtils, passing fade-in arguments through
 * unchanged and fade-out with a fixed 4000 and View.INVISIBLE.
 */
package com.belronia.android.common.anim

import android.content.Context
import android.view.View
import android.view.animation.Animation

class AnimationUseCaseImpl(context: Context) : AnimationUseCase {
    override fun fadeIn(view: View, duration: Int, callDestroyed: Boolean): Animation {
        return AnimationUtils.applyFadeInAnimation(view, duration, callDestroyed)
    }

    override fun fadeOut(view: View): Animation {
        return AnimationUtils.applyFadeOutAnimation(view, 4000, View.INVISIBLE)
    }
}
