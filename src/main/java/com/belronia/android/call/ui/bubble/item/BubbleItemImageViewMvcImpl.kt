/*
 * Inflates the bubble_image layout and wraps its ImageView, forwarding image, background and tint
 * setters directly to it. A touch listener on the root view turns down, move and up events into
 * Listener callbacks carrying raw screen coordinates. shrink and fullSize animate scale and alpha,
 * and each new animation on the root replaces the one still running. The tag is stored on the root
 * view so an owner can find the bubble again.
 */
package com.belronia.android.call.ui.bubble.item

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.belronia.android.R
import com.belronia.libs.recover.common.observable.ObservableViewMvcImpl

class BubbleItemImageViewMvcImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
) : BubbleItemImageViewMvc, ObservableViewMvcImpl<BubbleItemImageViewMvc.Listener>() {

    /**
     * Inflated with attachToRoot false, so the owner must add rootView to a parent itself.
     */
    override val rootView: ViewGroup =
        inflater.inflate(R.layout.bubble_image, container, false) as ViewGroup
    private val bubbleImage = findViewById<ImageView>(R.id.bubbleImage)

    init {
        rootView.setOnTouchListener(TouchListener())
    }


    /**
     * A tag set on the root view that is not a String reads back as null.
     */
    override var tag: String?
        get() = rootView.tag as? String
        set(value) {
            rootView.tag = value
        }

    /**
     * Over 600 ms it animates to 80% size at 85% opacity. fullSize returns the view to 1 and 1
     * over the same duration.
     */
    override fun shrink() {
        rootView.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.85f).setDuration(600).start()
    }

    override fun fullSize() {
        rootView.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(600).start()
    }

    override fun setBackground(@DrawableRes drawable: Int) {
        bubbleImage.setBackgroundResource(drawable)
    }

    override fun setBackgroundTintList(colorStateList: ColorStateList?) {
        bubbleImage.backgroundTintList = colorStateList
    }

    override fun setImageTintList(colorStateList: ColorStateList?) {
        bubbleImage.imageTintList = colorStateList
    }

    override fun setBitmap(@DrawableRes resId: Int) {
        bubbleImage.setImageResource(resId)
    }

    override fun setBitmap(bitmap: Bitmap) {
        bubbleImage.setImageBitmap(bitmap)
    }


    /**
     * Set on the root view, so touches on the whole bubble are reported, not only those on the
     * image.
     */
    private inner class TouchListener : View.OnTouchListener {

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event != null) {
                // The whole action value is compared, so multi-touch actions such as
                // ACTION_POINTER_DOWN fall to the else branch.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Listeners are called in the order the observable base class keeps them,
                        // all with the same raw coordinates.
                        for (listener in listeners) {
                            listener.onTouchDown(
                                this@BubbleItemImageViewMvcImpl,
                                event.rawX,
                                event.rawY
                            )
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        for (listener in listeners) {
                            listener.onTouchMove(
                                this@BubbleItemImageViewMvcImpl,
                                event.rawX,
                                event.rawY
                            )
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        for (listener in listeners) {
                            listener.onTouchUp(
                                this@BubbleItemImageViewMvcImpl,
                                event.rawX,
                                event.rawY
                            )
                        }
                    }
                    else -> {
                        // Unhandled actions, including ACTION_CANCEL, are not consumed. A
                        // cancelled gesture therefore never reaches onTouchUp, and listeners must
                        // cope with a move sequence that has no end.
                        return false
                    }
                }
                // Consuming ACTION_DOWN is what makes the view keep receiving the later move and
                // up events of the gesture.
                return true
            } else {
                return false
            }
        }

    }
}
