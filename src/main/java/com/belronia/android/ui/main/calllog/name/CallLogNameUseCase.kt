/*
 * Contract for turning a conversation item into call-log display text: a contact label, a
 * formatted number, or both written into text views.
 */
package com.belronia.android.ui.main.calllog.name

import android.widget.TextView
import com.belronia.android.data.ConversationItem

interface CallLogNameUseCase {
    fun configureItems(item: ConversationItem, textContact: TextView, textNumber: TextView?)

    fun getName(item: ConversationItem): String

    fun getPrettyNumber(item: ConversationItem): String
}
