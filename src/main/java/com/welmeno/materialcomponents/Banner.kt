package com.welmeno.materialcomponents

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * A material banner: an optional icon, a line of text and up to two text buttons
 * (layout material_banner). It starts hidden; show() and dismiss() toggle it. A button with no
 * text is hidden.
 */
class Banner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val contentIconView: ImageView
    private val contentTextView: TextView
    private val leftButton: Button
    private val rightButton: Button

    init {
        LayoutInflater.from(context).inflate(R.layout.material_banner, this, true)
        contentIconView = findViewById(R.id.contentIconView)
        contentTextView = findViewById(R.id.contentTextView)
        leftButton = findViewById(R.id.leftButton)
        rightButton = findViewById(R.id.rightButton)

        val a = context.obtainStyledAttributes(attrs, R.styleable.Banner, defStyleAttr, 0)
        try {
            setBackgroundColor(a.getColor(R.styleable.Banner_bannerBackgroundColor, context.getColor(R.color.white)))
            val buttonsTextColor = a.getColor(R.styleable.Banner_buttonsTextColor, context.getColor(R.color.weird_green))
            leftButton.setTextColor(buttonsTextColor)
            rightButton.setTextColor(buttonsTextColor)
            if (a.hasValue(R.styleable.Banner_contentTextColor)) {
                contentTextView.setTextColor(a.getColor(R.styleable.Banner_contentTextColor, 0))
            }
            val icon = a.getDrawable(R.styleable.Banner_icon)
            contentIconView.setImageDrawable(icon)
            contentIconView.visibility = if (icon == null) GONE else VISIBLE
            setContentText(a.getString(R.styleable.Banner_contentText))
            setLeftButtonText(a.getString(R.styleable.Banner_leftButtonText))
            setRightButtonText(a.getString(R.styleable.Banner_rightButtonText))
        } finally {
            a.recycle()
        }
        visibility = GONE
    }

    fun setContentText(text: String?) {
        contentTextView.text = text
    }

    fun setLeftButtonText(text: String?) {
        setButtonText(leftButton, text)
    }

    fun setRightButtonText(text: String?) {
        setButtonText(rightButton, text)
    }

    fun setLeftButtonAction(action: () -> Unit) {
        leftButton.setOnClickListener { action() }
    }

    fun setRightButtonAction(action: () -> Unit) {
        rightButton.setOnClickListener { action() }
    }

    fun show() {
        visibility = VISIBLE
    }

    fun dismiss() {
        visibility = GONE
    }

    private fun setButtonText(button: Button, text: String?) {
        button.text = text
        button.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }
}
