/*
 * Builds the call screener screen from one layout and turns taps on its action buttons, live-audio
 * area, quick replies and circle menu into calls on every registered listener. Each transcription
 * line is its own inflated block, stacked in a vertical list. An inner wrapper finds a block's
 * child views lazily, and the block can be found again later through the view tag that setId
 * stores. The controlling side drives the screen through setters for enabled state, visibility,
 * text and the live audio visualizer, and user events come back through listener callbacks. Both
 * inner classes share the outer inflater, transcription list and listener set, so a tap on a quick
 * reply inside a block reaches the same listeners as the main buttons.
 */
package com.belronia.android.ui.call.screener

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.belronia.android.R
import com.belronia.android.call.ui.ramotion.CircleMenuView
import com.belronia.android.common.anim.AnimationUseCase
import com.belronia.android.ui.TypeWriterTextView
import com.belronia.android.ui.call.screener.ScreenerViewMvc.Transcription
import com.belronia.android.ui.call.stream.StreamVisualizer
import com.belronia.libs.recover.common.observable.ObservableViewMvcImpl
import com.github.ybq.android.spinkit.SpinKitView

/**
 * The container is used only as the layout parent during inflation, with attachToRoot false, so
 * rootView starts detached and the caller must add it to a hierarchy.
 */
class ScreenerViewMvcImpl(
    private val inflater: LayoutInflater,
    container: ViewGroup?,
    private val animationUseCase: AnimationUseCase
) : ObservableViewMvcImpl<ScreenerViewMvc.Listener>(), ScreenerViewMvc {

    override val rootView: View
    private val screenerScroll: ScrollView
    private val transcriptionLayout: LinearLayout
    private val doneView: View
    private val answerView: View
    /**
     * Each action has a separate button view and text view, so the enable setters below switch
     * both and the label's look follows the button's state.
     */
    private val answerViewText: View
    private val holdView: View
    private val holdViewText: View
    private val hangupView: View
    private val hangupTextView: View
    private val blockView: View
    private val blockViewText: View
    private val screenerQuickReplies: View
    private val titleView: TextView
    private val nameView: TextView
    private val screenerLoadingView: SpinKitView
    private val screenerCircleMenu: CircleMenuView
    private val screenerCircleBackPlane: ViewGroup
    private val screenerLiveAudioText: View
    private val screenerLiveContainer: View
    private val screenerLiveToggle: ImageView
    private val screenerLiveVisualizer: StreamVisualizer

    /**
     * The flag changes only through this setter, and each assignment animates the menu, even when
     * the value is unchanged. The close events that MenuEventListener forwards do not reset it.
     */
    override var circleMenuOpen = false
        set(value) {
            field = value
            if (value) {
                screenerCircleMenu.open(true)
            } else {
                screenerCircleMenu.close(true)
            }
        }

    init {
        rootView = inflater.inflate(R.layout.content_screener, container, false)
        screenerScroll = findViewById(R.id.screenerScroll)
        transcriptionLayout = findViewById(R.id.transcriptionLayout)
        doneView = findViewById(R.id.screenerDone)
        answerView = findViewById(R.id.screenerAnswer)
        answerViewText = findViewById(R.id.screenerAnswerText)
        holdView = findViewById(R.id.screenerHold)
        holdViewText = findViewById(R.id.screenerHoldText)
        hangupView = findViewById(R.id.screenerHangup)
        hangupTextView = findViewById(R.id.screenerHangupText)
        blockView = findViewById(R.id.screenerBlock)
        blockViewText = findViewById(R.id.screenerBlockText)
        screenerQuickReplies = findViewById(R.id.screenerQuickReplies)
        titleView = findViewById(R.id.title)
        nameView = findViewById(R.id.name)
        screenerLoadingView = findViewById(R.id.screenerLoading)
        screenerCircleMenu = findViewById(R.id.circle_menu)
        screenerCircleBackPlane = findViewById(R.id.screenerWheelBackPlane)
        screenerLiveAudioText = findViewById(R.id.screenerLiveAudioText)
        screenerLiveContainer = findViewById(R.id.screenerLiveContainer)
        screenerLiveToggle = findViewById(R.id.screenerLiveToggle)
        screenerLiveVisualizer = findViewById(R.id.screenerLiveVisualizer)

        // The click callbacks carry no arguments, so listeners must decide for themselves whether
        // the action fits the current call state.
        doneView.setOnClickListener {
            listeners.forEach { it.onDoneClicked() }
        }

        answerView.setOnClickListener {
            listeners.forEach { it.onAnswerClicked() }
        }

        holdView.setOnClickListener {
            listeners.forEach { it.onHoldClicked() }
        }

        hangupView.setOnClickListener {
            listeners.forEach { it.onHangupClicked() }
        }

        blockView.setOnClickListener {
            listeners.forEach { it.onBlockClicked() }
        }

        screenerLiveContainer.setOnClickListener {
            listeners.forEach { it.onAudioStreamClicked() }
        }

        screenerQuickReplies.setOnClickListener {
            listeners.forEach { it.onQuickRepliesClicked() }
        }

        screenerCircleMenu.setEventListener(MenuEventListener())
    }

    /**
     * The block is inflated against transcriptionLayout only for its layout params. add() then
     * attaches it, applies the default character delay and fades it in. The caller gets the
     * wrapper before any text is set, so it should set the id, title and text afterwards.
     */
    override fun addTranscriptionLine(): Transcription {
        val rootView = inflater.inflate(R.layout.transcription_block, transcriptionLayout, false) as ViewGroup
        val result = TranscriptionImpl(rootView)
        result.add()
        return result
    }

    /**
     * The index goes straight into labels and buttons with no range check. The icon is tinted
     * white whatever its own colours, and the label is always black.
     */
    override fun circleMenuConfigureItem(index: Int, title: String, icon: Drawable) {
        // index must be below getCircleMenuSize().
        val label = screenerCircleMenu.labels[index]
        label.text = title
        label.setTextColor(Color.BLACK)
        val floatingActionButton = screenerCircleMenu.buttons[index]
        floatingActionButton.imageTintList =
            ColorStateList.valueOf(floatingActionButton.context.getColor(R.color.white))
        floatingActionButton.setImageDrawable(icon)
    }

    /**
     * Quick replies are hidden rather than removed: each direct child of the list has its reply
     * container set to gone. Blocks without that container are skipped, and a later
     * setQuickReplies call can show the container again.
     */
    override fun clearQuickReplies() {
        transcriptionLayout.children.forEach {
            val parent = it.findViewById<View>(R.id.quickRepliesLayoutParent)
            if (parent != null) {
                parent.isGone = true
            }
        }
    }

    /**
     * This detaches every block. Transcription wrappers still held by callers keep pointing at the
     * detached views, and queryTranscriptionWith can no longer find those blocks.
     */
    override fun clearTranscriptions() {
        transcriptionLayout.removeAllViews()
    }

    /**
     * This is the upper bound, exclusive, for the index passed to circleMenuConfigureItem.
     */
    override val circleMenuSize: Int
        get() = screenerCircleMenu.buttons.size

    /**
     * The search matches the tag with equals and returns the first match. A match that is not a
     * ViewGroup gives null. Each call makes a new wrapper with default state (animated false,
     * delay 50), so getCharacterDelay reports 50 even if the block's view was given another delay
     * earlier.
     */
    override fun queryTranscriptionWith(id: String): Transcription? {
        val view = transcriptionLayout.findViewWithTag<View>(id)
        if (view is ViewGroup) {
            return TranscriptionImpl(view)
        }
        return null
    }

    override fun releaseLiveVisualizer() {
        screenerLiveVisualizer.release()
    }

    override fun scrollDown() {
        screenerScroll.fullScroll(View.FOCUS_DOWN)
    }

    override fun setAnswerEnabled(enabled: Boolean) {
        answerView.isEnabled = enabled
        answerViewText.isEnabled = enabled
    }

    override fun setBlockEnabled(enabled: Boolean) {
        blockView.isEnabled = enabled
        blockViewText.isEnabled = enabled
    }

    override fun setCircleMenuBackPlaneVisible(visible: Boolean) {
        screenerCircleBackPlane.isVisible = visible
    }

    override fun setCircleMenuVisible(visible: Boolean) {
        screenerCircleMenu.isVisible = visible
    }

    override fun setHangupEnabled(enabled: Boolean) {
        hangupView.isEnabled = enabled
        hangupTextView.isEnabled = enabled
    }

    override fun setHoldEnabled(enabled: Boolean) {
        holdView.isEnabled = enabled
        holdViewText.isEnabled = enabled
    }

    /**
     * GONE collapses the hold button's space, so the remaining actions reflow.
     */
    override fun setHoldVisible(visible: Boolean) {
        if (visible) {
            holdView.visibility = View.VISIBLE
        } else {
            holdView.visibility = View.GONE
        }
    }

    override fun setLiveContainerVisible(visible: Boolean) {
        screenerLiveContainer.isVisible = visible
    }

    override fun setLiveTextVisible(visible: Boolean) {
        screenerLiveAudioText.isVisible = visible
    }

    override fun setLiveToggleImage(drawableId: Int) {
        screenerLiveToggle.setImageResource(drawableId)
    }

    /**
     * Each call runs reset, then binds the new session, then shows the visualizer, so calling it
     * again with another id rebinds the same view. Teardown is the separate releaseLiveVisualizer.
     */
    override fun setLiveVisualizerId(audioSessionId: Int) {
        screenerLiveVisualizer.reset()
        screenerLiveVisualizer.setAudioSessionId(audioSessionId)
        screenerLiveVisualizer.show()
    }

    override fun setLiveVisualizerVisible(visible: Boolean) {
        screenerLiveVisualizer.isVisible = visible
    }

    override fun setLoadingVisible(visible: Boolean) {
        screenerLoadingView.isVisible = visible
    }

    /**
     * On a TextView, a null name shows empty text.
     */
    override fun setName(name: String?) {
        nameView.text = name
    }

    override fun setTitle(title: String?) {
        titleView.text = title
    }

    /**
     * Wraps one inflated block. Its animated and delay settings live only in this wrapper, so a
     * second wrapper for the same block does not see them.
     */
    inner class TranscriptionImpl(val block: ViewGroup) : Transcription {

        private val titleView: TextView by lazy {
            block.findViewById(R.id.screenerTitle)
        }

        private val transcriptionView: TypeWriterTextView by lazy {
            block.findViewById(R.id.transcriptionText)
        }

        private val icon: ImageView by lazy {
            block.findViewById(R.id.transcriptionIcon)
        }

        private val quickRepliesParent: ViewGroup by lazy {
            block.findViewById(R.id.quickRepliesLayoutParent)
        }

        private val quickRepliesListView: ViewGroup by lazy {
            block.findViewById(R.id.quickRepliesLayout)
        }

        /**
         * The delay is passed on to TypeWriterTextView as a Long. Its unit is whatever that view
         * uses.
         */
        private var animated = false
        private var characterDelay = 50

        /**
         * Each button captures its own reply string, so a tap forwards exactly that text. Buttons
         * are added in call order, which keeps them in list order.
         */
        private fun addQuickReply(reply: String) {
            val rootView = inflater.inflate(R.layout.screener_quick_reply_button, quickRepliesListView, false)
            rootView.setOnClickListener {
                listeners.forEach { it.onQuickReplyClicked(reply) }
            }
            val textView = rootView.findViewById<TextView>(R.id.quickReplyText)
            textView.text = reply
            quickRepliesListView.addView(rootView)
        }

        // Appends the block to the transcription list and fades it in.
        fun add(): Transcription {
            // The delay is applied before the block is attached, so the view already has it when
            // the first text arrives.
            transcriptionView.setCharacterDelay(characterDelay.toLong())
            transcriptionLayout.addView(block)
            animationUseCase.fadeIn(block)
            return this
        }

        /**
         * These getters report this wrapper's fields, not the values read back from the views.
         */
        fun getAnimated(): Boolean {
            return animated
        }

        fun getCharacterDelay(): Int {
            return characterDelay
        }

        override fun setAnimated(animated: Boolean) {
            this.animated = animated
        }

        override fun setCharacterDelay(characterDelay: Int) {
            this.characterDelay = characterDelay
            transcriptionView.setCharacterDelay(characterDelay.toLong())
        }

        /**
         * A null padding or background leaves the current value in place. Padding is applied
         * equally on all four sides.
         */
        override fun setIcon(bitmap: Bitmap, backgroundResId: Int?, padding: Int?) {
            icon.setImageBitmap(bitmap)
            if (padding != null) {
                icon.setPadding(padding, padding, padding, padding)
            }
            if (backgroundResId != null) {
                icon.setBackgroundResource(backgroundResId)
            }
        }

        /**
         * The tag is what queryTranscriptionWith matches on. A null id makes the block unreachable
         * by lookup.
         */
        override fun setId(id: String?) {
            block.tag = id
        }

        /**
         * Old buttons are removed first, so repeated calls do not pile up duplicates. A null or
         * empty list hides the container, and a list of "Yes" and "No" shows it with two buttons
         * in that order.
         */
        override fun setQuickReplies(replies: List<String>?) {
            quickRepliesListView.removeAllViews()
            setQuickRepliesVisible(replies?.isNotEmpty() == true)
            replies?.forEach { reply ->
                addQuickReply(reply)
            }
        }

        /**
         * This toggles only the container. Existing buttons stay in place, unlike the removal in
         * setQuickReplies.
         */
        fun setQuickRepliesVisible(visible: Boolean) {
            quickRepliesParent.isVisible = visible
        }

        override fun setText(value: String) {
            // Only the animated flag at call time matters. Setting it afterwards does not
            // re-render text that is already shown; a plain text ends a typing still running.
            if (animated) {
                transcriptionView.animateText(value)
            } else {
                transcriptionView.showText(value)
            }
        }

        /**
         * This sets the block's own title view, which is separate from the screen-level title set
         * by the outer setTitle.
         */
        override fun setTitle(value: String) {
            titleView.text = value
        }
    }

    // Forwards circle menu animation events to the registered listeners.
    private inner class MenuEventListener : CircleMenuView.EventListener() {

        /**
         * The button index is forwarded unchanged, so it matches the index used in
         * circleMenuConfigureItem.
         */
        override fun onButtonClickAnimationEnd(view: CircleMenuView, index: Int) {
            listeners.forEach { it.onCircleMenuItemAnimationEnded(index) }
        }

        override fun onButtonClickAnimationStart(view: CircleMenuView, index: Int) {
            listeners.forEach { it.onCircleMenuItemAnimationStarted(index) }
        }

        /**
         * These close callbacks leave the circleMenuOpen flag as it is. Listeners that want it to
         * match the menu must set it themselves.
         */
        override fun onMenuCloseAnimationEnd(view: CircleMenuView) {
            listeners.forEach { it.onCircleMenuCloseAnimationEnded() }
        }

        override fun onMenuCloseAnimationStart(view: CircleMenuView) {
            listeners.forEach { it.onCircleMenuCloseAnimationStarted() }
        }
    }
}
