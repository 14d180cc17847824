package com.belronia.android.call.ui.bubble

import android.view.WindowManager
import com.belronia.android.call.ui.bubble.item.BubbleItemImageViewMvc
import com.belronia.android.call.ui.bubble.item.BubbleItemMessagesViewMvc
import com.belronia.libs.recover.common.observable.ObservableViewMvc

/**
 * Window-overlay view holding image items and message items, each identified by a string itemId
 * tag.
 */
interface BubbleViewMvc: ObservableViewMvc<BubbleViewMvc.Listener> {
    //region: Properties

    /**
     * Returns params.
     */
    val params: WindowManager.LayoutParams

    /**
     * Returns message visibility.
     */
    var messageContainerVisibile: Boolean

    /**
     * Returns width.
     */
    val width: Int

    /**
     * Returns true if the bubble has items.
     */
    val hasItems: Boolean

    /**
     * Returns the count of items on screen.
     */
    val count: Int

    /**
     * Returns true if onscreen.
     */
    val onScreen: Boolean
    //endregion

    //region: Methods

    /**
     * Updates the placement params of the bubble.
     */
    fun updatePlacement()

    /**
     * Adds an image item.
     */
    fun addImageItem(itemId: String): BubbleItemImageViewMvc

    /**
     * Adds a messages item.
     */
    fun addMessagesItem(itemId: String): BubbleItemMessagesViewMvc

    /**
     * Finds the view associated with itemId
     */
    fun findImageView(itemId: String): ImagePosition?

    /**
     * Finds the messages view associated with itemId.
     */
    fun findMessagesView(itemId: String): BubbleItemMessagesViewMvc?

    /**
     * Hides all messages.
     */
    fun hideAllMessages()

    /**
     * Moves bubble items to back.
     */
    fun moveImageContainerToBack()

    /**
     * Moves bubble items to front.
     */
    fun moveImageContainerToFront()

    /**
     * Places the bubble on screen at the given position.
     */
    fun placeOnScreen(x: Int, y: Int)

    /**
     * Removes the view from the window manager.
     */
    fun removeFromScreen()

    /**
     * Removes the image item associated with itemId.
     */
    fun removeImageView(itemId: String)

    /**
     * Removes the messages view associated with itemId.
     */
    fun removeMessageView(itemId: String)

    /**
     * Sets the translation and animates it back to zero.
     */
    fun setTranslationX(x: Float)

    /**
     * Shrinks all items.
     */
    fun shrinkAllImages()

    /**
     * Clears view state.
     */
    fun clearItems()
    //endregion

    //region: Touch listener
    interface Listener {
        // Touch events raised on a single image item, passed along with the item they came from.
        fun onTouchDown(item: BubbleItemImageViewMvc, x: Float, y: Float)
        fun onTouchMove(item: BubbleItemImageViewMvc, x: Float, y: Float)
        fun onTouchUp(item: BubbleItemImageViewMvc, x: Float, y: Float)
    }
    //endregion

    //region: ImagePosition
    class ImagePosition(
        private val position: Int,
        val itemImage: BubbleItemImageViewMvc
    ) {
        /**
         * Equal only when both the list index and the item match. The index is captured when the
         * item is found, so it goes stale once earlier items are removed.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ImagePosition) return false
            if (position != other.position) return false
            return itemImage == other.itemImage
        }

        /**
         * Combines the same two fields as equals, so equal instances hash alike.
         */
        override fun hashCode(): Int {
            var result = position
            result = 31 * result + itemImage.hashCode()
            return result
        }

        override fun toString(): String {
            return "ImagePosition(position=$position, itemImage=$itemImage)"
        }
    }
    //endregion
}
