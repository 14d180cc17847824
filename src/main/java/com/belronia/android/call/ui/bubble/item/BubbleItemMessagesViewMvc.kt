/*
 * Contract for the bubble panel that lists message entries, which are found or created by tag,
 * with a top text, scrolling and visibility.
 */
package com.belronia.android.call.ui.bubble.item

import com.belronia.libs.recover.common.observable.ViewMvc

interface BubbleItemMessagesViewMvc : ViewMvc {
    var tag: String?
    fun setTopText(string: String?)
    fun scrollToTop()
    fun fadeIn()

    fun findMessage(tag: String): BubbleItemMessageViewMvc?
    fun addMessage(tag: String): BubbleItemMessageViewMvc

    fun setVisible(visible: Boolean)
}
