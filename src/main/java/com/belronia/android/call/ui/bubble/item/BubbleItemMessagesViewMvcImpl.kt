/*
 * Inflates the bubble_call panel and keeps the message entries it creates, both in messageItems
 * for lookup and as child views of a LinearLayout inside a ScrollView. addMessage builds each
 * entry through BubbleViewMvcFactory, tags it and inserts it at the top. Callers are expected to
 * try findMessage first so they do not create a second entry for the same tag. fadeIn and
 * setVisible switch the root view's visibility.
 */
package com.belronia.android.call.ui.bubble.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.belronia.android.R
import com.belronia.android.common.anim.AnimationUtils
import com.belronia.android.di.BubbleViewMvcFactory
import com.belronia.libs.recover.common.observable.ViewMvcImpl

import java.util.ArrayList

class BubbleItemMessagesViewMvcImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
    private val factory: BubbleViewMvcFactory,
) : ViewMvcImpl(), BubbleItemMessagesViewMvc {

    override val rootView = inflater.inflate(R.layout.bubble_call, container, false) as ViewGroup
    private val topTextView = findViewById<TextView>(R.id.bubbleTopText)
    private val scrollView = findViewById<ScrollView>(R.id.scrollView)
    private val container = findViewById<LinearLayout>(R.id.bubbleMessagesContainer)

    /**
     * Kept in the order entries were added, which is the reverse of their order on screen.
     */
    private val messageItems: MutableList<BubbleItemMessageViewMvc> = ArrayList()


    override var tag: String?
        get() = rootView.tag as? String
        set(value) {
            rootView.tag = value
        }

    override fun setTopText(string: String?) {
        topTextView.text = string
    }

    override fun fadeIn() {
        rootView.visibility = View.VISIBLE
        AnimationUtils.applyFadeInAnimation(rootView, 700)
    }

    /**
     * Returns the first entry whose tag matches, or null if none does. addMessage does not check
     * for an existing tag, so duplicates can exist, and this then returns the oldest.
     */
    override fun findMessage(tag: String): BubbleItemMessageViewMvc? {
        return messageItems.find { it.tag == tag }
    }

    override fun addMessage(tag: String): BubbleItemMessageViewMvc {
        val view = factory.allocBubbleMessageItemViewMvc(container)

        view.tag = tag
        messageItems.add(view)

        // Inserting at index 0 puts the newest message first, so scrollToTop brings it into view.
        container.addView(view.rootView, 0)

        return view
    }

    override fun setVisible(visible: Boolean) {
        // GONE removes the panel from layout, and fadeIn makes it visible again.
        rootView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun scrollToTop() {
        scrollView.scrollTo(0, 0)
    }
}
