package com.belronia.android.call.ui.bubble

import com.belronia.android.data.CustomCallAction

/**
 * Bubble presentation control. showIfLive(reason) defaults nonIntrusive to false, so a caller that
 * omits it gets an intrusive show. show(action) differs from showIfLive(action) only in not
 * requiring the live state.
 */
interface BubblesUseCase {
    //region: Properties

    /**
     * Returns true if live.
     */
    val isLive: Boolean

    /**
     * Should use system bubbles for all action request UI including incoming calls
     */
    val shouldUseSystemBubbles: Boolean

    /**
     * Should use our own bubble for incoming calls
     */
    val shouldUseOurBubbles: Boolean

    /**
     * Should use bubbles at all.
     */
    fun isAnyBubblesAvailable(): Boolean
    //endregion

    //region: Methods

    /**
     * Sets the non intrusive flag.
     */
    fun setWasNonIntrusive(value: Boolean)

    /**
     * Shows the bubble for the specific reason if we're still live.
     */
    fun showIfLive(reason: String?, nonIntrusive: Boolean = false)

    /**
     * Shows the action on the bubble if we're still live.
     */
    fun showIfLive(action: CustomCallAction)

    /**
     * Shows no matter what.
     */
    fun show(action: CustomCallAction)

    /**
     * Updates the action on the item if we're still live.
     */
    fun updateIfLive(tag: String, header: String, text: String, success: Boolean)

    /**
     * Hides the tagged item on the bubble.
     */
    fun hide(tag: String?)

    /**
     * Hides the tagged item on the bubble if we're still live.
     */
    fun hideIfLive(tag: String?)

    /**
     * Stops all animations and hides stuff.
     */
    fun stop()

    /**
     * Resets if live.
     */
    fun resetIfLive()
    //endregion
}
