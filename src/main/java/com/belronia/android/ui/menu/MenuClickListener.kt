/*
 * Shows or hides a child view tagged "menu" inside a card and animates the card's height to fit.
 * The constructor hides the menu and lets the card wrap its content. Each click flips the shown
 * state, hides the menu or calls the supplied callback, then measures the card again. It then
 * animates the height from the old size to the new one.
 */
package com.belronia.android.ui.menu

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator

class MenuClickListener(v: View, private val setVisibilityOn: () -> Unit) : View.OnClickListener {
    private val parent = v
    /**
     * Because the result is stored as a non-null View, construction fails if no descendant carries
     * the tag "menu".
     */
    private val menu: View = v.findViewWithTag("menu")
    private var showing = false
    private var hiddenHeight = 0

    init {
        val layoutParams = v.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        v.layoutParams = layoutParams

        menu.visibility = View.GONE
    }

    ///oldHeight and newHeight are in pixels
    private fun alterView(view: View, oldHeight: Int, newHeight: Int) {
        // Each animation frame writes the current height into the view's layout params and
        // requests a layout, so the card resizes smoothly over 200 ms instead of jumping.
        val anim = ValueAnimator.ofInt(oldHeight, newHeight)
            .setDuration(200)
        anim.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            view.layoutParams.height = value
            view.requestLayout()
        }

        val animatorSet = AnimatorSet()
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.play(anim)
        animatorSet.start()
    }

    override fun onClick(view: View) {
        val card = view

        // set the height to wrap content for accurate measurement
        card.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // record the start size of the card
        val initHeight = parent.height

        if (showing) {
            menu.visibility = View.GONE
            showing = false
        } else {
            if (hiddenHeight == 0) hiddenHeight = initHeight
            setVisibilityOn()
            showing = true
        }

        // measure to get the end size of the card
        val widthSpec =
            View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // An UNSPECIFIED height spec at the card's fixed current width lets it report the full
        // height its content needs after the visibility change, which becomes the animation's end
        // value.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        parent.measure(widthSpec, heightSpec)
        val targetHeight = parent.measuredHeight
        alterView(parent, initHeight, targetHeight)
    }
}
