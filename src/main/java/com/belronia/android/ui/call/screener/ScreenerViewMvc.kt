/*
 * View contract for the call screening screen. Listeners receive button taps, quick reply choices
 * and circle menu animation events. The controller drives loading, the live audio visualizer,
 * button enablement, the circle menu and a list of transcription lines.
 */
package com.belronia.android.ui.call.screener

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import com.belronia.libs.recover.common.observable.ObservableViewMvc

interface ScreenerViewMvc : ObservableViewMvc<ScreenerViewMvc.Listener> {
    interface Listener {
        fun onCircleMenuItemAnimationStarted(position: Int)
        fun onCircleMenuItemAnimationEnded(position: Int)
        fun onCircleMenuCloseAnimationStarted()
        fun onCircleMenuCloseAnimationEnded()
        fun onHangupClicked()
        fun onHoldClicked()
        fun onBlockClicked()
        fun onAnswerClicked()
        fun onDoneClicked()
        fun onAudioStreamClicked()
        fun onQuickRepliesClicked()
        fun onQuickReplyClicked(text: String)
    }
    /**
     * Handle to one transcription line, which is obtained from addTranscriptionLine or found by id
     * and then filled in through these setters.
     */
    interface Transcription {
        fun setTitle(participant: String)
        fun setId(id: String?)
        fun setText(text: String)
        /**
         * Both tint arguments default to null, so a caller may pass only the bitmap.
         */
        fun setIcon(
            icon: Bitmap,
            @DrawableRes iconTintResourceId: Int? = null,
            iconTint: Int? = null
        )
        fun setAnimated(animated: Boolean)
        fun setCharacterDelay(characterDelay: Int)
        fun setQuickReplies(quickReplies: List<String>?)
    }

    fun setLiveToggleImage(@DrawableRes resId: Int)
    fun setTitle(title: String?)
    fun setName(name: String?)
    fun setLoadingVisible(visible: Boolean)
    fun setLiveVisualizerId(audioSessionId: Int)
    fun setLiveContainerVisible(visible: Boolean)
    fun setLiveVisualizerVisible(visible: Boolean)
    fun setLiveTextVisible(visible: Boolean)
    fun releaseLiveVisualizer()
    fun addTranscriptionLine(): Transcription
    /**
     * The result is nullable, so callers must handle the case where no line has the given id.
     */
    fun queryTranscriptionWith(id: String): Transcription?
    fun clearTranscriptions()
    fun clearQuickReplies()
    fun setHoldVisible(visible: Boolean)
    fun scrollDown()
    fun setHoldEnabled(enabled: Boolean)
    fun setHangupEnabled(enabled: Boolean)
    fun setBlockEnabled(enabled: Boolean)
    fun setAnswerEnabled(enabled: Boolean)
    var circleMenuOpen: Boolean
    val circleMenuSize: Int
    fun circleMenuConfigureItem(position: Int, text: String, background: Drawable)
    fun setCircleMenuBackPlaneVisible(visible: Boolean)
    fun setCircleMenuVisible(visible: Boolean)
}
