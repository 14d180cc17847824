/*
 * Inflates the bubble_message layout and fills its text views. Each setter writes straight to one
 * view, and nothing is cached. The message text goes to a TypeWriterTextView and is either
 * animated or set at once. The tag lives on the root view, and the messages container uses it to
 * find an entry again.
 */
package com.belronia.android.call.ui.bubble.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.StringRes

import com.belronia.android.R
import com.belronia.android.ui.TypeWriterTextView
import com.belronia.libs.recover.common.observable.ViewMvcImpl

class BubbleItemMessageViewMvcImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
) : ViewMvcImpl(), BubbleItemMessageViewMvc {

    override val rootView: View = inflater.inflate(R.layout.bubble_message, container, false)
    private val callActionText = findViewById<TextView>(R.id.bubbleCallActionView)
    private val numberView = findViewById<TextView>(R.id.bubbleNumberView)
    private val titleView = findViewById<TextView>(R.id.bubbleTitleView)
    private val dateView = findViewById<TextView>(R.id.bubbleDate)
    private val writerView = findViewById<TypeWriterTextView>(R.id.bubbleMessageView)


    override var tag: String?
        get() = rootView.tag as? String
        set(value) {
            rootView.tag = value
        }

    override fun setCallAction(@StringRes callAction: Int) {
        callActionText.setText(callAction)
    }

    override fun setCallActionVisible(visible: Boolean) {
        // GONE, not INVISIBLE, so the hidden label takes up no space in the layout.
        callActionText.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setDate(value: String) {
        dateView.text = value
    }

    override fun setNumber(value: String) {
        numberView.text = value
    }

    override fun setTitle(@StringRes title: Int) {
        titleView.setText(title)
    }

    /**
     * With animate true, the text is handed to TypeWriterTextView.animateText. Otherwise it is set
     * directly, so it appears at once.
     */
    override fun setTypeWriterMessage(txt: String, animate: Boolean) {
        if (animate) {
            writerView.animateText(txt)
        } else {
            writerView.text = txt
        }
    }
}
