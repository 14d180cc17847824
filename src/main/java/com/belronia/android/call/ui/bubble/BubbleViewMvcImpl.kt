/*
 * Manages a floating overlay window that holds an image container and a message container. Each
 * item is tracked in its own list and tagged with a caller-given id, which is used for lookup and
 * removal. Items come from the factory and are attached to both their list and their container.
 * Image items also send touch events back here, and these are fanned out to this view's listeners.
 * The root is added to and removed from the window manager, with onScreen guarding both calls. The
 * shared params object carries position and size into every window update.
 */
package com.belronia.android.call.ui.bubble

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.belronia.android.R
import com.belronia.android.call.ui.bubble.item.BubbleItemImageViewMvc
import com.belronia.android.call.ui.bubble.item.BubbleItemMessagesViewMvc
import com.belronia.android.di.BubbleViewMvcFactory
import com.belronia.libs.recover.common.observable.ObservableViewMvcImpl

class BubbleViewMvcImpl constructor(
    inflater: LayoutInflater,
    private val factory: BubbleViewMvcFactory
): ObservableViewMvcImpl<BubbleViewMvc.Listener>(), BubbleViewMvc, BubbleItemImageViewMvc.Listener {
    //region: Views
    override val rootView: ViewGroup = inflater.inflate(R.layout.bubble, null) as ViewGroup
    private val bubbleMessagesContainer: ViewGroup = findViewById(R.id.bubbleCallsLayout)
    private val bubbleImageContainer: ViewGroup = findViewById(R.id.bubblesImagesLayout)
    //endregion

    //region: Properties
    private val imageItems = mutableListOf<BubbleItemImageViewMvc>()
    /**
     * Kept in the same order as the views added to bubbleMessagesContainer.
     */
    private val messagesItems = mutableListOf<BubbleItemMessagesViewMvc>()
    /**
     * Lazy, so the system service is fetched only on the first window operation.
     */
    private val windowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }
    override var messageContainerVisibile: Boolean
        get() = bubbleMessagesContainer.visibility == View.VISIBLE
        set(value) { bubbleMessagesContainer.visibility = if (value) View.VISIBLE else View.GONE }
    /**
     * Reads 0 until the root has been laid out.
     */
    override val width: Int get() = rootView.width
    override val hasItems: Boolean get() = imageItems.isNotEmpty()
    override val count: Int get() = imageItems.size
    override var onScreen: Boolean = false
        private set
    /**
     * The window wraps its content. It is not focusable, so key input goes to the window below. It
     * may extend past the screen edges and is shown over the lock screen.
     */
    override val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
        PixelFormat.TRANSLUCENT
    )
    //endregion

    //region: Methods
    override fun addImageItem(itemId: String): BubbleItemImageViewMvc {
        val itemView = factory.allocBubbleImageItemViewMvc(bubbleImageContainer)
        // The tag is the key later compared by findImageView and removeImageView.
        itemView.tag = itemId
        imageItems.add(itemView)
        bubbleImageContainer.addView(itemView.rootView)
        // From here on, touches on this item reach onTouchDown, onTouchMove and onTouchUp below.
        itemView.registerListener(this)
        return itemView
    }

    override fun addMessagesItem(itemId: String): BubbleItemMessagesViewMvc {
        val itemView = factory.allocBubbleMessagesItemViewMvc(bubbleMessagesContainer)
        itemView.tag = itemId
        messagesItems.add(itemView)
        bubbleMessagesContainer.addView(itemView.rootView)
        return itemView
    }

    override fun findImageView(itemId: String): BubbleViewMvc.ImagePosition? {
        // The position is the index in imageItems, and the first matching tag wins. With items
        // tagged a, b, b, looking up b gives position 1.
        for ((position, imageView) in imageItems.withIndex()) {
            if (imageView.tag == itemId) {
                return BubbleViewMvc.ImagePosition(
                    position,
                    imageView
                )
            }
        }

        return null
    }

    override fun findMessagesView(itemId: String): BubbleItemMessagesViewMvc? {
        // As with images, if several items share an id, the first one added is returned.
        return messagesItems.firstOrNull { messageView ->
            messageView.tag == itemId
        }
    }

    override fun hideAllMessages() {
        // The items stay in the list and the layout. Only their visibility changes.
        messagesItems.forEach { it.setVisible(false) }
    }

    override fun moveImageContainerToBack() {
        // Removing and re-adding makes the image container the root's last child.
        rootView.removeView(bubbleImageContainer)
        rootView.addView(bubbleImageContainer)
    }

    override fun moveImageContainerToFront() {
        rootView.removeView(bubbleImageContainer)
        // Re-inserting at index 0 makes the image container the root's first child.
        rootView.addView(bubbleImageContainer, 0)
    }

    override fun onTouchDown(item: BubbleItemImageViewMvc, x: Float, y: Float) {
        listeners.forEach { it.onTouchDown(item, x, y) }
    }

    override fun onTouchMove(item: BubbleItemImageViewMvc, x: Float, y: Float) {
        listeners.forEach { it.onTouchMove(item, x, y) }
    }

    override fun onTouchUp(item: BubbleItemImageViewMvc, x: Float, y: Float) {
        listeners.forEach { it.onTouchUp(item, x, y) }
    }

    override fun placeOnScreen(x: Int, y: Int) {
        // Makes the root be added to the window manager only once.
        if (onScreen) {
            return
        }

        // With top/start gravity, x and y are offsets from the top-start corner of the screen.
        params.gravity = Gravity.TOP or Gravity.START
        params.x = x
        params.y = y
        windowManager.addView(rootView, params)
        onScreen = true
    }

    override fun removeFromScreen() {
        if (onScreen) {
            windowManager.removeView(rootView)
            onScreen = false
        }
    }

    override fun removeImageView(itemId: String) {
        val itemImage = findImageView(itemId)

        itemImage?.let {
            val itemView = it.itemImage
            // The item stops forwarding touches and leaves the list at once, so lookups miss it.
            // Its view stays in the container until the scale-down animation ends, and any failure
            // while detaching it is ignored.
            itemView.unregisterListener(this)
            imageItems.remove(itemView)
            itemView.rootView.animate().scaleX(0f).scaleY(0f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    try {
                        bubbleImageContainer.removeView(itemView.rootView)
                    } catch (ex: Exception) { }
                }
            })
        }
    }

    override fun removeMessageView(itemId: String) {
        val messageView = findMessagesView(itemId)

        messageView?.let {
            // Message items are detached at once, with no animation.
            messagesItems.remove(it)
            bubbleMessagesContainer.removeView(it.rootView)
        }
    }

    override fun setTranslationX(x: Float) {
        // The root jumps to the offset and then slides back to 0 over 150 ms. For example, x = 100
        // starts 100 px off and ends in place.
        rootView.translationX = x
        rootView.animate().translationX(0F).setDuration(150).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                // After the slide, the width returns to wrap content and the window is updated.
                // Any exception from that update is ignored.
                params.width = WindowManager.LayoutParams.WRAP_CONTENT

                try {
                    windowManager.updateViewLayout(rootView, params)
                } catch (ex: Exception) {

                }
            }
        })
    }

    override fun shrinkAllImages() {
        imageItems.forEach {
            it.shrink()
        }
    }

    override fun updatePlacement() {
        // Pushes the current params (position, size) to the window. This expects the root to be on
        // screen, which placeOnScreen does.
        windowManager.updateViewLayout(rootView, params)
    }

    override fun clearItems() {
        // Listeners are removed before the lists are cleared, so discarded items no longer forward
        // touches. Views are removed at once, and onScreen is not changed.
        imageItems.forEach {
            it.unregisterListener(this)
        }
        imageItems.clear()
        messagesItems.clear()
        bubbleImageContainer.removeAllViews()
        bubbleMessagesContainer.removeAllViews()
    }
    //endregion
}
