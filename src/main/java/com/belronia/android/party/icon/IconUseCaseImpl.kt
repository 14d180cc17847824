/*
 * Supplies icon drawables from the default icon pack, which is built, with its drawables loaded,
 * once on first access to iconPack; an id missing from the pack yields null.
 */
package com.belronia.android.party.icon

import android.content.Context
import android.graphics.drawable.Drawable
import com.maltaisn.icondialog.pack.IconPack
import com.maltaisn.icondialog.pack.IconPackLoader
import com.maltaisn.iconpack.defaultpack.IconPackDefault

class IconUseCaseImpl(private val context: Context) : IconUseCase {

    val iconPack: IconPack by lazy {
        val loader = IconPackLoader(context)
        IconPackDefault.createDefaultIconPack(loader).apply {
            loadDrawables(loader.drawableLoader)
        }
    }

    override fun getIconDrawable(id: Int): Drawable? {
        return iconPack.getIcon(id)?.drawable
    }

}
