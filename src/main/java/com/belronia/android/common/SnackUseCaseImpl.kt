/*
 * Shows a Snackbar with accent-coloured text on a white background over the activity's content
 * view, with an optional action. When the window has a translucent navigation bar, it lifts the
 * text above that bar. The public showSnack fixes the duration and calls the private builder. It
 * returns that duration when a snackbar was shown, or 0 when none was built.
 */
package com.belronia.android.common

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.belronia.android.R
import com.belronia.libs.recover.common.wrapper.LifecycleLazy
import com.google.android.material.snackbar.Snackbar

class SnackUseCaseImpl(
    private val activity: AppCompatActivity
) : SnackUseCase {

    /**
     * Looks up the platform navigation bar height by resource name. getIdentifier returns 0 when
     * the dimen is missing, and then no extra margin is added.
     */
    private fun getNavigationBarHeight(context: Context): Int {
        val resources = context.resources
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    private fun isTranslucentNavigationBar(): Boolean {
        // Masks the window flags, so this is true only when the translucent-navigation bit is set.
        return (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) == WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
    }

    override fun showSnack(
        message: String,
        actionTitle: String?,
        click: View.OnClickListener?
    ): Int {
        // Snackbar reads a positive duration as milliseconds, so this is six seconds, and the same
        // number is handed back to the caller.
        val delay = 6000

        // A null snackbar means no content view was found, which is reported as 0.
        return showSnack(message, delay, actionTitle, click)?.let {
            delay
        } ?: 0
    }

    private fun showSnack(
        message: String,
        duration: Int,
        actionTitle: String?,
        click: View.OnClickListener?
    ): Snackbar? {
        // The content view is resolved through LifecycleLazy bound to the activity lifecycle. A
        // null result ends the call without a snackbar.
        val androidContentView by LifecycleLazy(
            activity.lifecycle
        ) {
            activity.window.decorView
                .findViewById<View>(android.R.id.content)
        }
        val view = androidContentView ?: return null

        return Snackbar.make(view, message, duration).also { snack ->
            snack.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
            snack.setBackgroundTint(Color.WHITE)

            // The action is added only when both the title and the listener are given.
            if (actionTitle != null && click != null) {
                snack.setAction(actionTitle, click)
            }

            // Only the bottom margin of the snackbar's first child changes. For example, a 48 px
            // navigation bar and a 0 margin give a 48 px bottom margin.
            if (isTranslucentNavigationBar()) {
                // Lift the snackbar content above the translucent navigation bar
                val snackBarView = snack.view as FrameLayout
                snackBarView.let {
                    val snackTextView = it.getChildAt(0)
                    val params = snackTextView.layoutParams as FrameLayout.LayoutParams
                    params.setMargins(
                        params.leftMargin, params.topMargin,
                        params.rightMargin, params.bottomMargin + getNavigationBarHeight(view.context)
                    )
                    snackTextView.layoutParams = params
                }
            }
        }.also { snackBar ->
            snackBar.show()
        }

    }
}
