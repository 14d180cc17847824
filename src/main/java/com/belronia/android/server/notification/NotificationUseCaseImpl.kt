/*
 * Builds and posts the app's Android notifications for calls, connection status, screener chat
 * bubbles, missed calls, voicemails, reminders, paywall prompts and setup or login notices. Most
 * methods create a builder through the Notifications helper, attach PendingIntents that open an
 * activity or start BelroNiaService, and post the result under a fixed or derived ID. The three
 * get methods instead return the built Notification for their caller to post. Notifications that
 * share an ID replace one another, and a per-contact ID lets a call or bubble notification be
 * cancelled by phone number alone. Several methods only delegate to NotificationBaseUseCase or
 * BelroNiaService.
 */
package com.belronia.android.server.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.PowerManager
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.belronia.android.R
import com.belronia.android.common.contact.ContactAccess
import com.belronia.android.common.picture.PictureUseCase
import com.belronia.android.common.wrapper.StringWrapper
import com.belronia.android.data.VoicemailItem
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.internal.RewardUseCase
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.BelroNiaService
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.ui.main.BelroNiaMainActivity
import com.belronia.android.ui.onboarding.login.LoginWizardActivity
import com.belronia.android.ui.onboarding.setup.SetupActivity
import com.belronia.android.ui.paywall.PaywallActivity
import com.belronia.android.ui.playback.PlaybackActivity
import com.belronia.android.ui.reward.RewardAdActivity
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Implements NotificationUseCase on top of the static Notifications helper. The injected use cases
 * supply contact names, avatars, subscription state, reward text and analytics events. The only
 * mutable state an instance keeps is the screener request-code counter.
 */
class NotificationUseCaseImpl(
    private val context: Context,
    private val notificationBaseUseCase: NotificationBaseUseCase,
    private val rewardUseCase: RewardUseCase,
    private val featureUseCase: FeatureUseCase,
    private val preferenceUseCase: PreferenceUseCase,
    private val stringWrapper: StringWrapper,
    private val pictureUseCase: PictureUseCase,
    private val contactAccess: ContactAccess,
    private val events: EventsUseCase
) : NotificationUseCase {
    /**
     * Supplies request codes for the PendingIntents of screener bubbles. Each incrementAndGet
     * returns a value no other call on this instance has returned, so two bubbles never share a
     * PendingIntent. The seed is the current time in ten-second units, so an instance created
     * later starts from a different base.
     */
    private val screenerNotificationId = AtomicInteger((System.currentTimeMillis() / 10000).toInt())

    /**
     * Runs once per instance, before any builder is requested from Notifications.
     */
    init {
        Notifications.init(context)
    }

    /**
     * Adds a Subscribe action that opens the paywall, tagged with the given source. The builder is
     * changed in place and nothing is posted here.
     */
    private fun addSubscribeButton(builder: NotificationCompat.Builder, source: String) {
        val intent = PaywallActivity.newIntent(context, source)
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code and an
        // equal intent gets its extras replaced instead of a second one being created.
        val pendingIntent = PendingIntent.getActivity(context, Utils.getNewIntentId(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.addAction(R.drawable.call_btn_green, context.getString(R.string.subscribe), pendingIntent)
    }

    /**
     * Maps a phone number to a per-contact notification ID. Kotlin's % keeps the sign of the hash,
     * so the result lies in 901..1099. For example, a hash of 1234 gives 34 + 1000 = 1034, and a
     * hash of -250 gives -50 + 1000 = 950. Different numbers can map to the same ID.
     * showBubbleNotification posts under this ID and clearCallNotification(contact) cancels it, so
     * both must keep using this function.
     */
    private fun getContactNotificationId(contact: String): Int {
        return contact.hashCode() % 100 + 1000
    }

    /**
     * Uses the last known subscription state rather than querying it again, so it can lag behind a
     * purchase or an expiry.
     */
    private val hasSubscription: Boolean
        get() = featureUseCase.hasSubscriptionUsingLastState

    /**
     * Returns, without posting, a promo-category builder whose tap opens the paywall with the
     * given source. The caller adds actions and chooses the ID to post under.
     */
    private fun getPaywallNotification(
        @StringRes title: Int,
        msg: String,
        bigText: String?,
        source: String
    ): NotificationCompat.Builder {
        val intent = PaywallActivity.newIntent(context, source)
        val builder = context.resources.run {
            Notifications.getNotificationBuilder(context, getString(title), msg, intent)
        }
        // The expanded big-text style is applied only when the caller passes bigText. Both callers
        // in this class pass null.
        bigText?.let {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(it))
        }
        builder.setWhen(System.currentTimeMillis())
        builder.setAutoCancel(true)
        builder.setCategory("promo")
        return builder
    }

    override fun cancel(id: Int) {
        Notifications.cancel(context, id)
    }

    override fun clear(id: Int) {
        Notifications.clearNotification(context, id)
    }

    override fun clearCallNotification() {
        notificationBaseUseCase.clearCallNotification()
    }

    override fun clearCallNotification(contact: String) {
        cancel(getContactNotificationId(contact))
    }

    /**
     * Always clears the generic call notification, and also clears the per-contact one when a
     * number is given.
     */
    override fun clearCallNotifications(contact: String?) {
        clearCallNotification()
        contact?.let { clearCallNotification(it) }
    }

    override fun clearPaywallNotification() {
        notificationBaseUseCase.clearPaywallNotification()
    }

    override val areSystemBubbleNotificationsAvailable: Boolean
        get() = notificationBaseUseCase.areSystemBubbleNotificationsAvailable

    /**
     * Returns, without posting, the notification for an incoming or connected call. A Hang up
     * action is always added. An Answer action is added only while the phone is ringing.
     */
    override fun getIncomingCallNotification(
        contact: String,
        contactNickname: String?,
        isRinging: Boolean,
        connectedIntent: Intent,
        hangupIntent: Intent,
        answerIntent: Intent
    ): Notification {
        // Picks the display name. The order is the formatted number, then the nickname, then
        // "Unknown". A non-empty nickname that differs from the raw number then wins. For example,
        // contact "+15551234" with nickname "Ann" shows "Ann". If the nickname equals the number,
        // the formatted number is shown.
        val prettyNumber = Utils.getPrettyNumber(context, contact)
        var displayName = prettyNumber ?: contactNickname ?: "Unknown"
        if (!contactNickname.isNullOrEmpty()) {
            if (contact != contactNickname) {
                displayName = contactNickname
            }
        }
        val msg = if (isRinging) {
            context.getString(R.string.incoming_call)
        } else {
            context.getString(R.string.connected_call)
        }
        val builder = Notifications.getNotificationBuilder(context, displayName, msg, connectedIntent)
        builder.setCategory("call")
        val pendingIntent = PendingIntent.getActivity(
            context,
            Utils.getNewIntentId(),
            hangupIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.addAction(R.drawable.call_btn_red, context.getString(R.string.hangup), pendingIntent)
        // The avatar is set only when a contact bitmap exists, and it is cropped to a rounded
        // shape first.
        pictureUseCase.getContactBitmap(contact, true, false, 0)?.let {
            val roundedLargeIcon = pictureUseCase.getRoundedShape(it)
            builder.setLargeIcon(roundedLargeIcon)
        }
        if (isRinging) {
            val answerPendingIntent = PendingIntent.getActivity(
                context,
                Utils.getNewIntentId(),
                answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(R.drawable.ic_notification_answer, context.getString(R.string.answer), answerPendingIntent)
        }
        builder.setWhen(System.currentTimeMillis())
        builder.priority = NotificationCompat.PRIORITY_MAX
        return builder.build()
    }

    /**
     * Returns, without posting, the ongoing-call notification titled by the given text. Name
     * selection matches the incoming-call case, except that the raw number comes before the
     * nickname in the fallback chain.
     */
    override fun getOngoingCallNotification(
        contactNumber: String?,
        nickname: String?,
        title: String,
        normalIntent: Intent,
        hangupIntent: Intent
    ): Notification {
        val prettyNumber = Utils.getPrettyNumber(context, contactNumber) ?: contactNumber ?: nickname ?: "Unknown"
        val username = when {
            !Utils.isEmpty(nickname) && contactNumber != nickname -> nickname!!
            else -> prettyNumber
        }
        val builder = Notifications.getNotificationBuilder(context, username, title, normalIntent)
        builder.priority = NotificationCompat.PRIORITY_MAX
        // The first bitmap lookup only tests whether the contact has a picture. Only then are the
        // wearable extender and the rounded large icon added, using a second lookup with different
        // flags.
        if (pictureUseCase.getContactBitmap(contactNumber, false, false, 0) != null) {
            builder.extend(NotificationCompat.WearableExtender())
            val bitmapAvatar = pictureUseCase.getContactBitmap(contactNumber, true, false, 0)
            if (bitmapAvatar != null) {
                val roundedLargeIcon: Bitmap? = pictureUseCase.getRoundedShape(bitmapAvatar)
                builder.setLargeIcon(roundedLargeIcon)
            }
        }
        val hangupPendingIntent = PendingIntent.getActivity(
            context,
            Utils.getNewIntentId(),
            hangupIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.addAction(R.drawable.call_btn_red, context.getString(R.string.hangup), hangupPendingIntent)
        builder.setWhen(System.currentTimeMillis()).priority = NotificationCompat.PRIORITY_MAX
        return builder.build()
    }

    /**
     * Returns, without posting, the persistent status notification on the "service" channel. The
     * message joins two strings: for example, the connected text plus ", " plus the
     * voicemail-active text. The voicemail part depends on the "successful_cf" preference.
     */
    override fun getOnlineNotification(isOnline: Boolean): Notification {
        val isShowVoicemail = preferenceUseCase.getBooleanSharedPreference("successful_cf")
        val msg = "${context.getString(if (isOnline) R.string.yelo_connected else R.string.yelo_disconnected)}, ${
            context.getString(if (isShowVoicemail) R.string.voicemail_active else R.string.voicemail_not_active)
        }"
        val intent = BelroNiaMainActivity.newIntent(context)
        val builder = Notifications.getNotificationBuilder(context, null, msg, intent, "service")
        builder.priority = NotificationCompat.PRIORITY_MAX
        // The intents built in this chain are not kept. The only effect on the notification is
        // setDefaults(0), which asks for no default sound, vibration or lights.
        BelroNiaMainActivity.newIntent(context)
            .putExtra("voicemail", true)
            .apply {
                BelroNiaMainActivity.newIntent(context)
                    .putExtra("phone", true)
            }
            .apply { builder.setDefaults(0) }
        // Assigning 0 to flags on the built notification clears every flag the builder had set.
        return builder.build().apply { flags = 0 }
    }

    /**
     * Posts under ID 27, the same ID as the setup and test-call-failed notices. Whichever of the
     * three is posted last replaces the others.
     */
    override fun showActivateBelroNiaNotification() {
        val intent = PaywallActivity.newIntent(context, "notification_on_delete")
        val notification = Notifications.getNotification(context, R.string.activate_call_assistant, intent)
        Notifications.showNotification(context, notification, 27)
    }

    /**
     * Shows a caller or screener message. It becomes a chat bubble only in auto mode on devices
     * that support system bubbles. Otherwise it is a plain notification. Either way it is posted
     * under the contact's per-contact ID, so a newer message from the same number replaces the
     * older one.
     */
    override fun showBubbleNotification(
        target: Intent,
        callSid: String,
        from: String,
        text: String,
        isScreeningReply: Boolean,
        isAutoMode: Boolean
    ) {
        // This PendingIntent is used both as the tap action and as the bubble's expanded content.
        val openCallScreenPendingIntent = PendingIntent.getActivity(
            context,
            screenerNotificationId.incrementAndGet(),
            target,
            PendingIntent.FLAG_MUTABLE
        )
        // Dismissing the bubble fires this service intent, which starts a hang-up of the call with
        // this callSid.
        val hangUpIntent = BelroNiaService.getStartHangupCall(context, callSid)
        val hangUpPendingIntent = PendingIntent.getService(context, screenerNotificationId.incrementAndGet(), hangUpIntent, PendingIntent.FLAG_IMMUTABLE)
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        var chId = "service"
        // Both wake locks are acquired with a 3000 ms timeout, so they release themselves without
        // an explicit release call. ON_AFTER_RELEASE keeps the screen on a little after that. When
        // the screen is off, the "screener" channel is used instead of "service".
        if (!pm.isInteractive) {
            // Wake the screen briefly so the screener notification is seen
            chId = "screener"
            pm.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE, "ca:screenerLock")
                .apply { acquire(3000) }
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ca:screenerCpuLock")
                .apply { acquire(3000) }
        }
        val builder = Notification.Builder(context, chId)
            .setContentIntent(openCallScreenPendingIntent)
            .setTicker(text)
            .setContentTitle(context.getString(if (isScreeningReply) R.string.screener_assistant_said else R.string.caller_said))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_noti_sms_white)
        // A screening reply is labelled with the assistant string instead of the contact's name.
        var username: CharSequence? = contactAccess.queryName(from)
        if (isScreeningReply) {
            username = context.getString(R.string.screener_assistant_said)
        }
        // The avatar is requested at 250 dp converted to pixels for the current density.
        val bitmap = pictureUseCase.getContactBitmap(from, true, false, Utils.convertDpToPixel(context, 250))
        if (isAutoMode && areSystemBubbleNotificationsAvailable) {
            val bubbleDataBuilder = Notification.BubbleMetadata.Builder()
                .setDesiredHeight(600)
                .setDeleteIntent(hangUpPendingIntent)
                .setIntent(openCallScreenPendingIntent)
            // Falls back to a bundled body image as the bubble icon when the contact has no
            // picture.
            if (bitmap == null || bubbleDataBuilder.setIcon(Icon.createWithAdaptiveBitmap(bitmap)) == null) {
                bubbleDataBuilder.setIcon(Icon.createWithResource(context, pictureUseCase.getContactBodyImage(4)))
            }
            // An empty or missing contact name falls back to the raw number, so the Person always
            // has a visible name.
            val contactName: CharSequence = if (username.isNullOrEmpty()) from else username
            val personMe = Person.Builder().setBot(false).setName("Me").build()
            val contactPerson = Person.Builder()
                .setBot(true)
                .setKey(from)
                .setName(contactName)
                .setImportant(true)
                .build()
            // The message is attributed to the contact Person, marked as a bot, in a group-style
            // conversation whose user is "Me".
            val messagingStyle = Notification.MessagingStyle(personMe)
                .addMessage(text, System.currentTimeMillis(), contactPerson)
                .setGroupConversation(true)

            builder.setBubbleMetadata(bubbleDataBuilder.build())
                .setStyle(messagingStyle)
                .addPerson(contactPerson)
        }
        Notifications.showNotification(context, builder.build(), getContactNotificationId(from))
    }

    /**
     * Tapping opens the main activity with the "devices" extra. The timestamp is set only when
     * lastSeenTime is positive; otherwise the builder's default time is kept.
     */
    override fun showDeviceNotification(lastSeenTime: Long) {
        val intent = Intent(context, Utils.getMainActivityClass(context))
        intent.putExtra("devices", true)
        val msg = context.getString(R.string.new_device)
        val builder = Notifications.getNotificationBuilder(context, null, msg, intent)
        builder.setAutoCancel(true)
        if (lastSeenTime > 0) {
            builder.setWhen(lastSeenTime)
        }
        Notifications.showNotification(context, builder.build(), 1011, true)
    }

    /**
     * Offsets the ID by 3000, so messageId 7 posts as 3007. Reposting the same messageId replaces
     * the earlier notification.
     */
    override fun showGcmNotification(
        messageId: Int,
        title: String?,
        msg: String,
        i: Intent
    ) {
        Notifications.showNotification(3000 + messageId, context, title, msg, i, true, true)
    }

    /**
     * Clears any paywall notification first, then waits for the asynchronous subscription query.
     * The notification is built inside its callback.
     */
    override fun showGracePeriodStatus() {
        clearPaywallNotification()
        featureUseCase.querySubscriptionDetails { details ->
            val msg: String
            val source: String
            when {
                // Any remaining grace time shows a countdown message. Zero or a negative value
                // counts as ended.
                details.graceTimeLeftMs > 0 -> {
                    msg = context.getString(R.string.grace_period_over_soon, stringWrapper.timeLeft(details.graceTimeLeftMs))
                    source = "notification_grace_period_ending_soon"
                }
                else -> {
                    msg = context.getString(R.string.grace_period_over_subscribe)
                    source = "notification_grace_period_ended"
                }
            }
            // The source string is both the logged analytics event and the paywall source that
            // opens on tap.
            events.logEvent(source)
            val builder = getPaywallNotification(R.string.subscribe_title_activate, msg, null, source)
            // ID 2172020 is shared with the out-of-credits paywall notification, so each replaces
            // the other.
            Notifications.showNotification(context, builder.build(), 2172020)
        }
    }

    override fun showLoginError() {
        notificationBaseUseCase.showLoginError()
    }

    override fun showLoginNotification(reEnter: Boolean, reAuthenticate: Boolean) {
        val intent = LoginWizardActivity.newInstance(context, reEnter, reAuthenticate)
        val notification = Notifications.getNotification(context, R.string.click_to_login, intent)
        Notifications.showNotification(context, notification, 18)
    }

    override fun showMessageReceivedNotification(
        messageId: Int,
        title: String?,
        body: String
    ) {
        val openIntent = Intent(context, BelroNiaMainActivity::class.java)
        // Offsets the ID by 5000, so messageId 7 posts as 5007.
        Notifications.showNotification(5000 + messageId, context, title, body, openIntent, true)
    }

    /**
     * The Call back action starts the service with the same id the notification is posted under,
     * so that call knows which notification it came from.
     */
    override fun showMissedCallNotification(id: Int, usePhoneNumber: String, displayName: String, ms: Long) {
        val intent = BelroNiaMainActivity.newIntent(context)
        val builder = Notifications.getNotificationBuilder(context, context.getString(R.string.new_missed_call), displayName, intent)
        builder.setWhen(ms)
        builder.setAutoCancel(true)
        pictureUseCase.getContactBitmap(usePhoneNumber, false, false, 0)?.let { builder.setLargeIcon(it) }
        builder.setCategory("call")
        val param = BelroNiaService.getIntentCall(context, id, usePhoneNumber)
        val pendingIntent = PendingIntent.getService(context, Utils.getNewIntentId(), param, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.addAction(R.drawable.call_btn_green, context.getString(R.string.call_back), pendingIntent)
        val notification = builder.build()
        Notifications.showNotification(context, notification, id)
    }

    override fun showNumberDeletedNotification(number: String) {
        val intent = Intent(context, BelroNiaMainActivity::class.java)
        intent.putExtra("numbers", true)
        intent.putExtra("reload", true)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Formats the deleted number into the localized template using the device's default
        // locale.
        val msg = String.format(Locale.getDefault(), context.getString(R.string.number_deleted), number)
        val builder = Notifications.getNotificationBuilder(context, null, msg, intent)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(msg))
        builder.setAutoCancel(true)
        Notifications.showNotification(context, builder.build(), 25, true)
    }

    override fun showOngoingCallNotification(contactNumber: String?, contactNickname: String?) {
        BelroNiaService.startOngoingCall(context, contactNumber, contactNickname)
    }

    /**
     * Offers two actions: Watch ad opens the reward ad screen, and Subscribe opens the paywall
     * with the "notification_credits" source. Tapping the body opens the paywall with
     * "notification_out_of_credits".
     */
    override fun showPaywallNotificationOutOfCredits() {
        clearPaywallNotification()

        val builder = getPaywallNotification(
            R.string.subscribe_title_activate, rewardUseCase.msgPaywallAskCredits, null,
            "notification_out_of_credits"
        )
        val openIntent = RewardAdActivity.newIntent(context)
        val pendingIntent = PendingIntent.getActivity(context, Utils.getNewIntentId(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.addAction(R.drawable.call_btn_green, context.getString(R.string.watch_ad), pendingIntent)
        addSubscribeButton(builder, "notification_credits")
        Notifications.showNotification(context, builder.build(), 2172020)
    }

    override fun showPermissionNotification() {
        val openIntent = Intent(context, BelroNiaMainActivity::class.java)
        openIntent.putExtra("call_log_permission", true)
        val title = context.getString(R.string.enable_permission)
        val text = context.getString(R.string.block_call_missing_permission)
        val builder = Notifications.getNotificationBuilder(context, title, text, openIntent)
        builder.setAutoCancel(true)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.block_call_missing_permission)))
        Notifications.showNotification(context, builder.build(), 28)
    }

    /**
     * Uses the voicemail notification ID for this address, so a reminder and a voicemail
     * notification for the same number replace each other.
     */
    override fun showReminderNotification(address: String) {
        val intent = BelroNiaMainActivity.newIntent(context)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("phone", true)
        intent.putExtra("address", address)
        val details = contactAccess.queryContactDetails(address)
        val name = Utils.getPrettyNumber(context, address) ?: address
        val title = context.getString(R.string.call_reminder)
        // The contact's stored name is used when contact details exist. Otherwise the formatted
        // number is used, falling back to the raw address.
        val msg = String.format(context.getString(R.string.call_back_number), if (details != null) details.name else name)
        val builder = Notifications.getNotificationBuilder(context, title, msg, intent, "reminders")
        pictureUseCase.getContactBitmap(address, true, false, 0)?.let { builder.setLargeIcon(it) }
        val notificationId = Notifications.getVoicemailNotificationId(address)
        val param = BelroNiaService.getIntentCall(context.applicationContext, notificationId, address)
        val callBackPendingIntent = PendingIntent.getService(context, Utils.getNewIntentId(), param, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.addAction(R.drawable.call_btn_green, context.getString(R.string.call_number), callBackPendingIntent)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(msg))
        builder.priority = NotificationCompat.PRIORITY_MAX
        Notifications.showNotification(
            context.applicationContext,
            builder.build(),
            notificationId,
            true
        )
    }

    override fun showScreenerCallNotification(params: NotificationUseCase.ScreenerParams) {
        BelroNiaService.startScreenerCallNotification(context, params)
    }

    /**
     * Returns early only when the user is subscribed and has chosen "don't ask". Without a
     * subscription the notice is shown even after opting out.
     */
    override fun showSetupBelroNiaNotification() {
        if (hasSubscription && preferenceUseCase.getBooleanSharedPreference("dont_ask_config", false)) {
            return
        }
        events.logEvent("notification_incoming_call_config")
        val intent = SetupActivity.getIntent(context)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val title = context.getString(R.string.activate_title)
        val body = context.getString(R.string.activate_body)
        val builder = Notifications.getNotificationBuilder(context, title, body, intent)
        builder.setWhen(System.currentTimeMillis())
        builder.setAutoCancel(true)
        builder.setCategory("call")
        // The "Don't ask again" action starts the service with a dedicated intent instead of
        // opening the setup screen.
        val param = BelroNiaService.getIntentDontAsk(context)
        val pendingIntent = PendingIntent.getService(context, Utils.getNewIntentId(), param, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.addAction(R.drawable.baseline_block_24, context.getString(R.string.dont_ask_again), pendingIntent)
        val notification = builder.build()
        Notifications.showNotification(context, notification, 27)
    }

    override fun showTestCallFailedNotification() {
        val title = context.getString(R.string.make_a_test_call)
        val body = context.getString(R.string.test_call_forwarding_failed_notification)
        // Passes no content intent, so tapping the body opens nothing from this code.
        val builder = Notifications.getNotificationBuilder(context, title, body, null)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.test_call_forwarding_failed_notification)))
        Notifications.showNotification(context, builder.build(), 27)
    }

    /**
     * Returns without posting anything when the voicemail has no address or a blank address.
     */
    override fun showVoicemailNotification(voicemailItem: VoicemailItem) {
        val context = context
        val openIntent = Intent(context, Utils.getMainActivityClass(context))
        openIntent.putExtra("voicemail", true)
        openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val address = voicemailItem.address ?: return
        if (address.isBlank()) {
            return
        }
        // Derives the ID from the address and passes it to the main activity, the call-back
        // service and playback. This lets each of them refer back to this notification.
        val notificationId = Notifications.getVoicemailNotificationId(address)
        openIntent.putExtra("notification_id", notificationId)
        val details = contactAccess.queryContactDetails(address)
        val name = Utils.getPrettyNumber(context, address) ?: address
        // Name lookup order is the contact's name, then the client's cached number lookup, then
        // "unknown". A blank result is replaced by the formatted number. For example, an unknown
        // caller whose cached lookup returns "" gets the formatted number in the title.
        val readableName: String = (
                if (details == null) {
                    BelroNiaClient.getInstance().cachedLookupNumber(address)
                } else {
                    details.name
                }
                ) ?: "unknown"
        var title = context.getString(R.string.new_voicemail_from)
        title = String.format(title, readableName.takeIf { it.isNotBlank() } ?: name)
        val param = BelroNiaService.getIntentCall(context, notificationId, address)
        val text = voicemailItem.text.orEmpty()
        val builder = Notifications.getNotificationBuilder(context, title, text, openIntent)
        pictureUseCase.getContactBitmap(address, true, false, 0)?.let { builder.setLargeIcon(it) }
        val callBackPendingIntent = PendingIntent.getService(context, Utils.getNewIntentId(), param, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.addAction(R.drawable.call_btn_green, context.getString(R.string.call_back), callBackPendingIntent)
        val playbackIntent = PlaybackActivity.getIntent(context, notificationId, voicemailItem)
        val playbackPendingIntent = PendingIntent.getActivity(context, Utils.getNewIntentId(), playbackIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.addAction(R.drawable.voicemails_list_white, context.getString(R.string.play_voicemail), playbackPendingIntent)
        // The expanded text style is used only when the voicemail has non-blank text.
        if (text.isNotBlank()) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        }
        Notifications.showNotification(context, builder.build(), notificationId, true)
    }
}
