/*
 * Shows a floating overlay of contact bubbles, each with a message panel, while calls are in
 * progress, driven entirely by start intents sent to this service. Companion helpers put extras
 * such as show, contact, message, reset and action on an intent. onStartCommand passes it to
 * handleIntent, which acts only with overlay permission and a call found for the contact. A single
 * lazily built bubble view holds image and message items keyed by contact, and selectedContact
 * marks the expanded one. Touches on a bubble go through BubbleMoveListener for dragging, edge
 * snapping and taps, and onDestroy removes the overlay and releases collected subscriptions and
 * jobs.
 */
package com.belronia.android.call.ui.bubble

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.IBinder
import android.provider.Settings
import android.view.WindowManager

import com.belronia.android.R
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.call.manager.CallManagerUseCase
import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.call.twilio.stale.TwilioPhone
import com.belronia.android.call.ui.bubble.item.BubbleItemImageViewMvc
import com.belronia.android.common.CallNavigator
import com.belronia.android.common.CoroutineJobs
import com.belronia.android.common.picture.ImageUtil
import com.belronia.android.common.picture.PictureUseCase
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.data.CustomCallAction
import com.belronia.android.device.DisplayControl
import com.belronia.android.di.BubbleViewMvcFactory
import com.belronia.android.di.ComponentRoot
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.ui.base.BaseService
import com.belronia.android.ui.call.screener.ScreenerController
import com.belronia.android.ui.call.stream.AudioStreamUseCase
import com.belronia.android.utils.Utils

import io.reactivex.rxjava3.disposables.Disposable

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.Job

import timber.log.Timber

class FloatingBubbleService : BaseService(), CallManagerUseCase.Listener {
    /**
     * Resolved from the application context, so it and every lazy dependency below can only be
     * read once the service is attached, from onCreate on.
     */
    private val componentRoot: ComponentRoot by lazy {
        (applicationContext as BelroNiaApplication).componentRoot
    }
    private val pictureUseCase: PictureUseCase by lazy { componentRoot.pictureUseCase }
    private val twilioPhone: TwilioPhone by lazy { componentRoot.twilioPhone }
    private val events: EventsUseCase by lazy { componentRoot.events }
    private val callNavigator: CallNavigator by lazy { componentRoot.callNavigator }
    
    private val audioStreamUseCase: AudioStreamUseCase by lazy { componentRoot.audioStreamUseCase }
    private val bubbleViewFactory: BubbleViewMvcFactory by lazy { BubbleViewMvcFactory(this) }
    /**
     * Used only by placeOnScreen to choose the initial vertical position.
     */
    private val random = Random()
    private val disposables = RxDisposables()
    private val jobs = CoroutineJobs()

    /**
     * Per-contact actions taken from intents that carry both a contact and an action; entries are
     * not removed while the service lives and are read by addMessage and showScreenerFor.
     */
    private val callActions = ConcurrentHashMap<String, CustomCallAction>()
    /**
     * Contact whose bubble is currently expanded; resetBubbles sets it back to null.
     */
    private var selectedContact: String? = null

    /**
     * One instance is reused and registered again each time the overlay is placed.
     */
    private val bubbleMoveListener: BubbleViewMvc.Listener = BubbleMoveListener()

    private val bubbleViewMvc: BubbleViewMvc by lazy { bubbleViewFactory.allocBubbleViewMvc() }

    private val displayControl: DisplayControl by lazy { DisplayControl(this) }

    /**
     * Wall-clock millis of the previous face tap; starting at 0 makes the first tap's gap huge, so
     * it can never count as a double tap.
     */
    private var lastFaceTouchTime = 0L

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // The theme is set here, before the lazy bubble view is first built, so its views pick up
        // the bubble theme.
        setTheme(R.style.AppTheme_Bubble_Main)
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("onDestroy()")
        // The overlay is taken off the window before the image cache is cleared and async work is
        // cancelled.
        clearViews()
        componentRoot.imageCache.clear()
        disposables.dispose()
        jobs.dispose()
    }

    /**
     * BaseService hands subscriptions here so onDestroy can dispose them together.
     */
    override fun onDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onJob(job: Job) {
        jobs.add(job)
    }

    /**
     * Call changes are not acted on here; bubble updates reach this service only through start
     * intents.
     */
    override fun onTwilioCallChanged(twilioCall: TwilioCall?) {
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.w("Floating service onStartCommand: ${if (intent == null) " no intent" else intent.extras}")
        // Without overlay permission the intent is dropped, but the base result is still returned.
        if (!Settings.canDrawOverlays(this)) {
            return super.onStartCommand(intent, flags, startId)
        }
        handleIntent(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Returns whether a call matched the contact; onStartCommand ignores the result. Missing
     * extras default to false or null, except animation_okay, which defaults to true.
     */
    private fun handleIntent(intent: Intent?): Boolean {
        Timber.d("handleIntent()")

        var reset = false
        var show = false
        var contact: String? = null
        var message: String? = null
        var messageId: String? = null
        var fromCaller = false
        var animationOkay = true
        var action: CustomCallAction? = null
        if (intent != null) {
            reset = intent.getBooleanExtra("reset", false)
            show = intent.getBooleanExtra("show", false)
            contact = intent.getStringExtra("contact")
            message = intent.getStringExtra("message")
            messageId = intent.getStringExtra("message_id")
            fromCaller = intent.getBooleanExtra("caller", false)
            animationOkay = intent.getBooleanExtra("animation_okay", true)
            // The action is kept only if the extra deserializes to a CustomCallAction.
            val obj = intent.getSerializableExtra("action")
            if (obj is CustomCallAction) {
                action = obj
            }
            // The action is cached before the call lookup, so it is kept even when no call
            // matches.
            if (contact != null && action != null) {
                callActions[contact] = action
            }
        }
        // Every view change below depends on this lookup; with no match, only removal runs.
        val callDetails = twilioPhone.getCallDetailsByContact(contact)
        if (callDetails != null) {
            Timber.d("handleIntent($contact, $show)")
            // On the first bubble after the overlay was off screen, stale items are cleared and
            // listeners replaced so that only bubbleMoveListener receives touches.
            if (!bubbleViewMvc.onScreen) {
                placeOnScreen()
                bubbleViewMvc.clearItems()
                bubbleViewMvc.unregisterListeners()
                bubbleViewMvc.registerListener(bubbleMoveListener)
            }
            try {
                // Reset takes priority over everything. With a non-empty contact, a non-empty
                // message takes priority over show, and with neither, the contact's items are
                // removed; hide() reaches removal through show=false and no message. An empty
                // contact without reset changes nothing.
                when {
                    reset -> resetBubbles()
                    (contact != null && contact.isNotEmpty()) -> when {
                        (message != null && message.isNotEmpty()) -> {
                            addMessage(contact, message, messageId.orEmpty(), fromCaller, animationOkay)
                            // The bubble is expanded only when the selection differs from the
                            // found call's contact, since showBubbleCall would otherwise collapse
                            // and re-expand it.
                            if (selectedContact == null || selectedContact != callDetails.contact) {
                                showBubbleCall(contact)
                            }
                        }
                        show -> addMessagesForContact(callDetails, animationOkay)
                        else -> removeMessagesForContact(contact)
                    }
                }
            } catch (ex: WindowManager.BadTokenException) {
                // Overlay window token failures are logged under their own tag, apart from other
                // errors.
                events.logError("FloatingWidgetService2", ex)
            } catch (ex: Exception) {
                events.logError("FloatingWidgetService", ex)
            }
            return true
        } else {
            Timber.d("No twilio call for $contact, disable on screen if exists and abort.")
            // Leftover items for a contact with no call are cleaned up.
            removeMessagesForContact(contact)
            return false
        }
    }

    /**
     * Synchronized on the service instance.
     */
    @Synchronized
    private fun removeMessagesForContact(contact: String?) {
        Timber.d("removeMessagesForContact($contact)")
        if (contact != null) {
            bubbleViewMvc.removeImageView(contact)
            bubbleViewMvc.removeMessageView(contact)
            // If other contacts remain, they are all collapsed; otherwise the whole overlay is
            // removed.
            if (bubbleViewMvc.hasItems) {
                resetBubbles()
            } else {
                bubbleViewMvc.removeFromScreen()
            }
        }
    }

    /**
     * Hides only the message container; the images stay visible.
     */
    private fun hideLayout() {
        bubbleViewMvc.messageContainerVisibile = false
    }

    private fun resetBubbles() {
        // The selection is cleared even when the overlay is off screen.
        selectedContact = null
        if (!bubbleViewMvc.onScreen) {
            return
        }
        bubbleViewMvc.messageContainerVisibile = true

        bubbleViewMvc.shrinkAllImages()
        bubbleViewMvc.hideAllMessages()
    }

    private fun getBubbleCount() = bubbleViewMvc.count

    /**
     * Collapses every bubble, then enlarges this contact's image and fades in its messages, and
     * records it as selected last. Does nothing while the overlay is off screen.
     */
    private fun showBubbleCall(contact: String) {
        if (!bubbleViewMvc.onScreen) {
            return
        }
        resetBubbles()
        val bubbleView = bubbleViewMvc.findImageView(contact)
        if (bubbleView != null) {
            bubbleView.itemImage.fullSize()
        }
        bubbleViewMvc.messageContainerVisibile = true

        val messageView = bubbleViewMvc.findMessagesView(contact)
        if (messageView != null) {
            messageView.fadeIn()
        }
        selectedContact = contact
    }

    /**
     * A tap within 1200 ms of the previous one opens the screener. For example, taps at 10000 and
     * 10800 give a gap of 800. Because the timestamp is updated before the check, a third quick
     * tap opens it again.
     */
    private fun onFaceClicked(callDetails: TwilioCall?) {
        if (callDetails == null) {
            return
        }
        val timeSinceLast = System.currentTimeMillis() - lastFaceTouchTime
        lastFaceTouchTime = System.currentTimeMillis()
        // A second tap shortly after the first opens the screener.
        if (timeSinceLast < 1200) {
            showScreenerFor(callDetails)
            hideLayout()
            return
        }
        // A tap while the messages are hidden only reveals them.
        if (bubbleViewMvc.onScreen) {
            if (!bubbleViewMvc.messageContainerVisibile) {
                bubbleViewMvc.messageContainerVisibile = true
                return
            }
        }
        // Switches the audio stream to this call. With several bubbles, this one is expanded; with
        // one, the message panel is hidden.
        audioStreamUseCase.currentStream(callDetails.callSid)
        if (getBubbleCount() > 1) {
            showBubbleCall(callDetails.contact)
        } else {
            hideLayout()
        }
    }

    /**
     * The two parameter sets differ only in url, text and language, which come from the cached
     * action when there is one.
     */
    private fun showScreenerFor(callDetails: TwilioCall) {
        Timber.d("showScreenerFor(${callDetails.contact}")
        val action = callActions[callDetails.contact]
        val screenerIntent = callNavigator.getScreenerIntent(
                if (action != null)
                    ScreenerController.Params(
                            callDetails.callSid,
                            action.url,
                            action.text,
                            action.language,
                            null,
                            true,
                            true,
                            callDetails.contact
                    )
                else
                    ScreenerController.Params(
                            callDetails.callSid,
                            null,
                            null,
                            null,
                            null,
                            true,
                            true,
                            callDetails.contact
                    )
        )
        // Needed because the activity is started from a Service context rather than an Activity.
        screenerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The shared call manager points at this call before the screener activity starts.
        componentRoot.callManagerUseCase.twilioCall = callDetails
        callNavigator.screeningCallSetIntent(screenerIntent)
        callNavigator.screenerConfirmAction(callDetails)
        startActivity(screenerIntent)
    }

    /**
     * Returns early if the contact already has a message panel, so repeated show intents don't
     * duplicate items. The panel title is the contact name, or the formatted number when no
     * contact details exist.
     */
    private fun addMessagesForContact(twilioCall: TwilioCall, animationOkay: Boolean) {
        val contact = twilioCall.contact
        Timber.d("addMessagesForContact($contact)")
        if (bubbleViewMvc.findMessagesView(contact) != null) {
            return
        }
        val imageView = bubbleViewMvc.addImageItem(contact)
        imageView.setBackground(R.drawable.white_circle)
        setupContactImage(imageView, twilioCall)

        val messagesView = bubbleViewMvc.addMessagesItem(contact)

        val contactDetails = componentRoot.contactAccess.queryContactDetails(contact)
        if (contactDetails == null) {
            messagesView.setTopText(Utils.getPrettyNumber(this, contact))
        } else {
            messagesView.setTopText(contactDetails.name)
        }

        // Replays the call's stored messages; any message not marked as from the assistant is
        // shown as said by the caller.
        for (message in twilioCall.messages) {
            val messageText = message.text
            val messageId = message.id
            addMessage(
                twilioCall.contact,
                messageText,
                messageId,
                !message.isAssistant,
                animationOkay
            )
        }

        showBubbleCall(contact)
    }

    /**
     * The vertical position is a random value modulo screen height minus 200dp, with a floor of
     * 100dp. For example, at 1 px per dp with height 2000, a remainder of 150 gives -50, which is
     * raised to 100.
     */
    private fun placeOnScreen() {
        Timber.d("placeOnScreen()")
        val size = displayControl.getScreenSize()
        val randomPlacement = Math.abs(random.nextInt()) % size.y - Utils.convertDpToPixel(this, 200)

        val desiredYPlacement = Utils.convertDpToPixel(this, 100).coerceAtLeast(randomPlacement)
        bubbleViewMvc.placeOnScreen(0, desiredYPlacement)
    }

    private fun setupContactImage(bubbleView: BubbleItemImageViewMvc, callDetails: TwilioCall) {
        // Asks for a contact picture sized to 150dp.
        val bitmap = pictureUseCase.getContactBitmap(
            callDetails.contact,
            true,
            false,
            ImageUtil.convertDiptoPix(this, 150.0f)
        )

        if (bitmap != null) {
            bubbleView.setBitmap(bitmap)
        } else {
            // With no picture, a tinted generic person icon is used.
            bubbleView.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.call_assistant)))
            bubbleView.setImageTintList(ColorStateList.valueOf(getColor(R.color.white)))
            bubbleView.setBitmap(R.drawable.ic_filled_person_24px)
        }
    }

    /**
     * Does nothing unless the contact's panel already exists, so a message sent before show is
     * dropped. A new id adds a row and scrolls to the top. An existing id keeps its row, but its
     * number, time, title and text are rewritten.
     */
    private fun addMessage(contact: String, message: String, messageId: String, fromCaller: Boolean, animationOkay: Boolean) {
        Timber.w("addMessage($contact, $message, $messageId, $fromCaller, $animationOkay)")
        val messageView = bubbleViewMvc.findMessagesView(contact)
        if (messageView != null) {
            var textMessageView = messageView.findMessage(messageId)
            if (textMessageView == null) {
                textMessageView = messageView.addMessage(messageId)

                messageView.scrollToTop()

                // The call action label is set only when the row is created: a computed action of
                // "hold" shows the hold label, and any other shows the screening label.
                val action = callActions.get(contact)
                if (action != null) {
                    textMessageView.setCallActionVisible(true)
                    if ("hold" == action.computeAction()) {
                        textMessageView.setCallAction(R.string.hold)
                    } else {
                        textMessageView.setCallAction(R.string.screening_call)
                    }
                } else {
                    textMessageView.setCallActionVisible(false)
                }
            }

            val contactDetails = componentRoot.contactAccess.queryContactDetails(contact)
            if (contactDetails == null) {
                // When no formatted number is available, "Unknown" is shown; a contact with a null
                // name leaves the number unset.
                textMessageView.setNumber(Utils.getPrettyNumber(this, contact) ?: "Unknown")
            } else {
                contactDetails.name?.let { textMessageView.setNumber(it) }
            }

            // The time shown is when this method runs, not when the message was created.
            val time =
                SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(Date())
            textMessageView.setDate(time)

            if (fromCaller) {
                textMessageView.setTitle(R.string.caller_said)
            } else {
                textMessageView.setTitle(R.string.screener_assistant_said)
            }

            // The two-argument form with true is used only for assistant messages when animation
            // is allowed; caller text uses the one-argument form.
            if (!fromCaller && animationOkay) {
                textMessageView.setTypeWriterMessage(message, true)
            } else {
                textMessageView.setTypeWriterMessage(message)
            }
        }
    }

    companion object {
        /**
         * Sends show=false with no message, so handleIntent removes this contact's items. A
         * failure to start the service is logged and swallowed.
         */
        fun hide(context: Context, contact: String?) {
            try {
                val intent = Intent(context, FloatingBubbleService::class.java)
                intent.putExtra("show", false)
                intent.putExtra("contact", contact)
                context.startService(intent)
            } catch (ignored: Exception) {
                Timber.e(ignored)
            }
        }

        /**
         * Sends no show flag, so the text is added only if the contact already has a message
         * panel.
         */
        fun addMessageBubble(
                context: Context,
                message: String?,
                messageId: String?,
                contact: String?,
                fromCaller: Boolean,
                animationOkay: Boolean
        ) {
            Timber.d("addMessageBubble($message, $contact)")
            val intent = Intent(context, FloatingBubbleService::class.java)
            intent.putExtra("message", message)
            intent.putExtra("message_id", messageId)
            intent.putExtra("contact", contact)
            intent.putExtra("caller", fromCaller)
            intent.putExtra("animation_okay", animationOkay)
            context.startService(intent)
        }

        /**
         * Carries no contact, so the reset applies only if the call lookup with a null contact
         * returns a call.
         */
        fun reset(context: Context) {
            val intent = Intent(context, FloatingBubbleService::class.java)
            intent.putExtra("reset", true)
            context.startService(intent)
        }

        /**
         * Adds the contact's bubble and replays its messages; the action, if given, is cached for
         * this contact.
         */
        fun showContact(
                context: Context,
                contact: String?,
                action: CustomCallAction?,
                animationOkay: Boolean
        ) {
            Timber.d("showContact($contact)")
            val intent = Intent(context, FloatingBubbleService::class.java)
            intent.putExtra("show", true)
            intent.putExtra("contact", contact)
            intent.putExtra("action", action)
            intent.putExtra("animation_okay", animationOkay)
            context.startService(intent)
        }
    }

    /**
     * Drags the overlay window by touch deltas; onTouchDown's snapshot is the base for later moves
     * and for the release.
     */
    private inner class BubbleMoveListener : BubbleViewMvc.Listener {
        private var initialX: Int = 0
        private var initialY: Int = 0
        private var initialTouchX: Float = 0f
        private var initialTouchY: Float = 0f

        override fun onTouchDown(
            bubbleView: BubbleItemImageViewMvc,
            initialTouchX: Float,
            initialTouchY: Float
        ) {
            // Snapshot of the window origin and touch point; layout params must already exist
            // here.
            val layoutParams = bubbleViewMvc.params

            // Remember the initial position.
            initialX = layoutParams!!.x
            initialY = layoutParams!!.y

            // Get the touch location
            this.initialTouchX = initialTouchX
            this.initialTouchY = initialTouchY
        }

        override fun onTouchMove(
            bubbleView: BubbleItemImageViewMvc,
            touchX: Float,
            touchY: Float
        ) {
            // New position is the snapshot plus the rounded delta. For example, a window y of 300
            // with a touch moving from 500 to 560 gives y 360; negative y is clamped to 0.
            val x = touchX - initialTouchX
            val y = touchY - initialTouchY

            var xAsInt = x.roundToInt()
            var yAsInt = y.roundToInt()

            val layoutParams = bubbleViewMvc.params

            // Calculate the X and Y coordinates of the view.
            layoutParams.x = initialX + xAsInt
            layoutParams.y = initialY + yAsInt
            if (layoutParams!!.y < 0) {
                layoutParams!!.y = 0
            }

            // Update the layout with new X & Y coordinate
            bubbleViewMvc.updatePlacement()

            if (abs(xAsInt) <= 1 && abs(yAsInt) <= 1) {
                // just a click - do nothing.
            }
        }

        /**
         * A release within 5px of the touch-down point on both axes is a tap. The window snaps to
         * an edge whether or not the release was a tap.
         */
        override fun onTouchUp(bubbleView: BubbleItemImageViewMvc, touchX: Float, touchY: Float) {
            val deltaX = touchX - initialTouchX
            val deltaY = touchY - initialTouchY

            val xDiff = abs(deltaX)
            val yDiff = abs(deltaY)

            val clickDiff = 5f

            // A release within 5px of the touch-down point on both axes counts as a tap on the
            // bubble whose tag names the contact, with or without a stored call action.
            if (xDiff < clickDiff && yDiff < clickDiff) {
                val id = bubbleView.tag
                if (id != null) {
                    val callDetails = twilioPhone.getCallDetailsByContact(id)
                    onFaceClicked(callDetails)
                }
            }

            placeWithinScreen(touchX.toInt())
        }
    }

    /**
     * Clamps y to the range from 0 to screen height minus 200dp, then snaps to the left or right
     * edge based on the release x. For example, width 1080 with release x 700 meets the half-width
     * check of 540, so the origin becomes 1080 minus the bubble width. The window width is then
     * set to the full display width.
     */
    private fun placeWithinScreen(x: Int) {
        val displaySize = displayControl.getScreenSize()

        val params = bubbleViewMvc.params

        if (params.y < 0) {
            params.y = 0
        } else {
            params.y =
                (displaySize.y - Utils.convertDpToPixel(this, 200)).coerceAtMost(params.y)
        }

        val currentWidth = bubbleViewMvc.width
        val displayWidth = displaySize.x

        val endOfScreen = x >= displayWidth / 2

        val newOrigin = if (endOfScreen) {
            (displayWidth - currentWidth)
        } else {
            0
        }

        val oldX = params.x
        params.x = newOrigin
        params.width = displaySize.x
        bubbleViewMvc.updatePlacement()


        // On the left edge the images go in front; on the right they go behind. The translation is
        // old x minus the new origin, for example old 300 with origin 0 gives 300.
        if (newOrigin == 0) {
            bubbleViewMvc.moveImageContainerToFront()
            bubbleViewMvc.setTranslationX((oldX).toFloat())
        } else {
            bubbleViewMvc.moveImageContainerToBack()
            bubbleViewMvc.setTranslationX((oldX - newOrigin).toFloat())
        }
    }

    /**
     * Only an overlay that is on screen is removed and emptied.
     */
    private fun clearViews() {
        if (bubbleViewMvc.onScreen) {
            bubbleViewMvc.removeFromScreen()
            bubbleViewMvc.clearItems()
        }
    }
}
