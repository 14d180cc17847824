/*
 * Builds the bubble view and its item views from one lazily obtained LayoutInflater. The top-level
 * bubble view and the messages item view receive this factory itself, so they can allocate nested
 * item views through it. Single message and image items get only the inflater and parent.
 */
package com.belronia.android.di

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.belronia.android.call.ui.bubble.BubbleViewMvc
import com.belronia.android.call.ui.bubble.BubbleViewMvcImpl
import com.belronia.android.call.ui.bubble.item.BubbleItemImageViewMvc
import com.belronia.android.call.ui.bubble.item.BubbleItemImageViewMvcImpl
import com.belronia.android.call.ui.bubble.item.BubbleItemMessageViewMvc
import com.belronia.android.call.ui.bubble.item.BubbleItemMessageViewMvcImpl
import com.belronia.android.call.ui.bubble.item.BubbleItemMessagesViewMvc
import com.belronia.android.call.ui.bubble.item.BubbleItemMessagesViewMvcImpl

class BubbleViewMvcFactory(
        context: Context
) {

    /**
     * Obtained from the context only when the first view is allocated, then reused by every later
     * alloc call.
     */
    private val inflater by lazy {
        LayoutInflater.from(context)
    }

    /**
     * Passing this lets the bubble view build its own item views through the same factory.
     */
    fun allocBubbleViewMvc(): BubbleViewMvc =
            BubbleViewMvcImpl(inflater, this)

    fun allocBubbleMessagesItemViewMvc(parent: ViewGroup?): BubbleItemMessagesViewMvc =
            BubbleItemMessagesViewMvcImpl(inflater, parent, this)

    fun allocBubbleMessageItemViewMvc(parent: ViewGroup?): BubbleItemMessageViewMvc =
            BubbleItemMessageViewMvcImpl(inflater, parent)

    fun allocBubbleImageItemViewMvc(parent: ViewGroup?): BubbleItemImageViewMvc =
            BubbleItemImageViewMvcImpl(inflater, parent)
}
