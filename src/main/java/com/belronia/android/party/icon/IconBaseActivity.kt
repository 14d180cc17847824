/*
 * Base for activities that pick icons through the icon dialog: the lazily fetched bound use case
 * supplies the dialog's icon pack, and a selection is reduced to one id and drawable for the
 * subclass hook.
 */
package com.belronia.android.party.icon

import android.graphics.drawable.Drawable
import com.belronia.android.ui.base.BaseActivity
import com.maltaisn.icondialog.IconDialog
import com.maltaisn.icondialog.data.Icon
import com.maltaisn.icondialog.pack.IconPack

abstract class IconBaseActivity : BaseActivity(), IconDialog.Callback {

    protected val iconUseCase: BoundIconUseCase by lazy {
        boundComponentRoot.boundIconUseCase
    }

    override val iconDialogIconPack: IconPack?
        get() = (iconUseCase as BoundIconUseCaseImpl).iconPack

    abstract fun onIconDialogIconSelected(id: Int, drawable: Drawable)

    override fun onIconDialogIconsSelected(
        dialog: IconDialog,
        icons: List<Icon>
    ) {
        // Only the first selected icon is reported; an empty list or a null drawable means no
        // callback.
        if (icons.isNotEmpty()) {
            val icon = icons.get(0)
            icon.drawable?.let { drawable ->
                onIconDialogIconSelected(icon.id, drawable)
            }
        }
    }

    override fun onIconDialogCancelled() {
    }

}
