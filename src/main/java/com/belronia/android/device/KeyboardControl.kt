package com.belronia.android.device

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * very simple controller for the soft keyboard
 */
class KeyboardControl(
    private val root : View,
    private val listener: Listener)
    : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * This holds the last reported state, so the listener hears only changes, not every layout
     * pass.
     */
    private var isKeyboardShowing = false

    init {
        // Registered at construction; the view tree keeps this instance until uninstall is called.
        root.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    //  Detect if keyboard is showing
    override fun onGlobalLayout() {
        val r = Rect()
        root.getWindowVisibleDisplayFrame(r)
        val rootView = root.rootView
        val screenHeight = rootView.height
        //  r.bottom is the position above soft keypad or device button.
        //  if keypad is shown, the r.bottom is smaller than that before.
        val keypadHeight = screenHeight - r.bottom
        // The 15% threshold ignores short insets such as a navigation bar. Example: root height
        // 2000 and visible bottom 1400 give 600, which is over 300, so the keyboard counts as
        // shown.
        if (keypadHeight > screenHeight * 0.15) {
            if (!isKeyboardShowing) {
                isKeyboardShowing = true
                listener.onKeyboardVisibilityChanged(true)
            }
        } else {
            if (isKeyboardShowing) {
                isKeyboardShowing = false
                listener.onKeyboardVisibilityChanged(false)
            }
        }
    }

    /**
     * Call this when controller is not needed anymore.
     */
    fun uninstall() {
        root.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    interface Listener {
        /**
         * Called when showing of soft keyboard is changed.
         * @param isShowing - new state of keyboard showing.
         */
        fun onKeyboardVisibilityChanged(isShowing : Boolean)
    }
}
