/*
 * Decides whether the app's own floating message bubbles may be shown and forwards show, update,
 * hide and reset requests to FloatingBubbleService through its static helpers. Every gated path
 * checks isLive, which is true only when the MESSAGE_BUBBLE feature is live and the flag set by
 * setWasNonIntrusive is true. The methods without the IfLive suffix skip that check, so callers
 * must gate them. Numbers of shown contacts are kept in activeList: show calls add them, hide
 * removes them and stop clears them all.
 */
package com.belronia.android.call.ui.bubble

import android.content.Context
import android.content.Intent

import com.belronia.android.data.CustomCallAction
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.data.Feature
import com.belronia.android.server.notification.NotificationBaseUseCase

import java.util.HashSet

import timber.log.Timber

class BubblesUseCaseImpl(
    private val context: Context,
    private val featureUseCase: FeatureUseCase,
    private val notificationBaseUseCase: NotificationBaseUseCase,
) : BubblesUseCase {

    /**
     * Holds the non-null numbers passed to show paths. HashSet semantics mean that showing the
     * same number twice stores it once, and one hide removes it.
     */
    private val activeList = HashSet<String>()

    /**
     * Starts true, so bubbles depend only on the feature flag until a caller passes false to
     * setWasNonIntrusive.
     */
    private var wasNonIntrusive: Boolean = true

    override fun setWasNonIntrusive(value: Boolean) {
        wasNonIntrusive = value
    }

    /**
     * Read fresh on each access. For example, with the feature live but wasNonIntrusive set to
     * false, this is false and every IfLive method becomes a no-op.
     */
    private val bubblesActive get() = featureUseCase.isLive(Feature.MESSAGE_BUBBLE) && wasNonIntrusive

    // System bubbles are never used; the app's own floating bubbles are shown instead.
    override val shouldUseSystemBubbles: Boolean get() = false

    /**
     * Because shouldUseSystemBubbles is always false, this equals bubblesActive. That makes isLive
     * and isAnyBubblesAvailable give the same answer.
     */
    override val shouldUseOurBubbles get() = bubblesActive && !shouldUseSystemBubbles

    override val isLive get() = shouldUseOurBubbles

    override fun isAnyBubblesAvailable() = bubblesActive

    /**
     * Not gated by isLive. It asks the service to hide the bubble for the number even when bubbles
     * are off, then drops the number from activeList.
     */
    override fun hide(number: String?) {
        Timber.d("hide($number)")
        FloatingBubbleService.hide(context, number)
        remove(number)
    }

    override fun hideIfLive(number: String?) {
        if (isLive) {
            hide(number)
        }
    }

    override fun resetIfLive() {
        if (isLive) {
            Timber.d("reset()")
            FloatingBubbleService.reset(context)
        }
    }

    /**
     * Shows the contact bubble as visible and then adds the message bubble with canDialOnClick
     * false, always in that order. Not gated; showIfLive wraps it.
     */
    override fun show(action: CustomCallAction) {
        Timber.d("show($action)")
        FloatingBubbleService.showContact(
            context,
            action.number,
            action,
            true
        )
        FloatingBubbleService.addMessageBubble(
            context,
            action.text,
            action.id,
            action.number,
            false,
            true
        )
        add(action.number)
    }

    override fun showIfLive(action: CustomCallAction) {
        if (isLive) {
            show(action)
        }
    }

    /**
     * Passes no action, so the contact bubble is shown or hidden only according to visible. The
     * number is recorded even when visible is false.
     */
    override fun showIfLive(number: String?, visible: Boolean) {
        if (isLive) {
            Timber.d("show($number, $visible)")
            FloatingBubbleService.showContact(context, number, null, visible)
            add(number)
        }
    }

    /**
     * Stops the whole service whatever isLive says and forgets every recorded number.
     */
    override fun stop() {
        Timber.d("stop()")
        context.stopService(Intent(context, FloatingBubbleService::class.java))
        activeList.clear()
    }

    override fun updateIfLive(
        text: String,
        id: String,
        contact: String,
        canDialOnClick: Boolean,
    ) {
        // Logs before the check, so updates that are dropped while bubbles are off still show up
        // in the log with isLive false.
        Timber.d("update($text,$id,$contact,$canDialOnClick,$isLive)")
        if (isLive) {
            FloatingBubbleService.addMessageBubble(
                context, text, id, contact,
                canDialOnClick, true
            )
        }
    }

    /**
     * Null numbers are ignored here and in remove, so they never enter activeList.
     */
    private fun add(number: String?) {
        if (number != null) {
            activeList.add(number)
        }
    }

    private fun remove(number: String?) {
        if (number != null) {
            activeList.remove(number)
        }
    }

}
