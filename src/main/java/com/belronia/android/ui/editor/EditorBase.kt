/*
 * A base activity for editors whose circle menu buttons take an icon chosen in a dialog;
 * subclasses supply circleMenuView.
 */
package com.belronia.android.ui.editor

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable

import com.belronia.android.R
import com.belronia.android.call.ui.ramotion.CircleMenuView
import com.belronia.android.party.icon.IconBaseActivity

abstract class EditorBase : IconBaseActivity() {
    /**
     * index must be a valid position in circleMenuView.buttons, or the lookup throws.
     */
    protected fun onIconDialogIconSelected(
        index: Int,
        iconId: Int,
        icon: Drawable,
    ) {
        // Nothing changes when the drawable has no constant state. Otherwise a new instance is
        // made, so the button does not share the dialog's drawable.
        icon.getConstantState()?.let {
            val newDrawable = it.newDrawable()
            if (newDrawable != null) {
                val item = circleMenuView.buttons[index]
                item.imageTintList =
                    ColorStateList.valueOf(getColor(R.color.white))
                circleMenuView.buttons[index].setImageDrawable(newDrawable)
                // The menu is closed without animation, then reopened with animation, so it ends
                // open showing the new icon.
                circleMenuView.close(false)
                circleMenuView.open(true)
            }
        }
    }

    abstract val circleMenuView: CircleMenuView

    companion object {
        private val TAG = EditorBase::class.simpleName
    }
}
