package com.belronia.android.party.icon

import android.graphics.drawable.Drawable

interface IconUseCase {

    /**
     * Get drawable for the icon with specified identifier.
     */
    fun getIconDrawable(id: Int): Drawable?

    /**
     * List of icons used within this software.
     */
    enum class IconId(val id: Int){
        REPEAT(961),
        CALL_ME_BACK(196),
        CALL_YOU_BACK(195),
        TEXT_ME(54),
        TELL_ME_MORE(566)
    }
}
