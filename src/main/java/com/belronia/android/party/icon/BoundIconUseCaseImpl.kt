/*
 * Pairs icon lookup with an icon picker dialog hosted by the given activity. Drawable requests go
 * straight to the wrapped use case. showDialog reuses a dialog the fragment manager already holds
 * under "icon-dialog", and creates one only if none exists.
 */
package com.belronia.android.party.icon

import android.graphics.drawable.Drawable
import androidx.appcompat.app.AppCompatActivity
import com.maltaisn.icondialog.IconDialog
import com.maltaisn.icondialog.IconDialogSettings
import com.maltaisn.icondialog.pack.IconPack

class BoundIconUseCaseImpl(private val activity: AppCompatActivity,
                           private val iconUseCase: IconUseCase)
    : BoundIconUseCase {

    val iconPack: IconPack
        get() {
            // Works only when the wrapped use case is an IconUseCaseImpl; any other implementation
            // makes this cast throw.
            return (iconUseCase as IconUseCaseImpl).iconPack
        }

    private val iconDialog: IconDialog by lazy {
        activity.supportFragmentManager.findFragmentByTag("icon-dialog") as? IconDialog
                ?: IconDialog.newInstance(IconDialogSettings.Builder().build())
    }

    override fun getIconDrawable(id: Int): Drawable? {
        return iconUseCase.getIconDrawable(id)
    }

    override fun showDialog() {
        iconDialog.show(activity.supportFragmentManager, "icon-dialog")
    }
}
