/*
 * Contract for one message entry inside a bubble, with setters for its call-action label, date,
 * number, title and message text.
 */
package com.belronia.android.call.ui.bubble.item

import androidx.annotation.StringRes

import com.belronia.libs.recover.common.observable.ViewMvc

interface BubbleItemMessageViewMvc : ViewMvc {

    var tag: String?
    fun setCallAction(@StringRes callAction: Int)
    fun setCallActionVisible(visible: Boolean)
    fun setDate(value: String)
    fun setNumber(value: String)
    fun setTitle(@StringRes title: Int)
    fun setTypeWriterMessage(@StringRes txt: String, animate: Boolean = false)
}
