/*
 * Receives push messages as JSON, checks them and routes each one by its "action" field to a
 * handler. Handlers update the local voicemail and call-log database, set shared-preference flags,
 * show notifications, drive the call-screening and hold screens and bubbles, or send a "broadcast"
 * reply to the requesting client through BelroNiaClient. updateToken handles the separate path of
 * registration-token changes: it stores the token, tells the server, and then updates Twilio.
 * Across calls, handlers share state through preferenceUseCase flags, sqlLiteOpenHelper rows and
 * the call registry in twilioPhone. A message reaches its handler only after handleMessage finds
 * an account id and token and streamHandlerUseCase has declined it.
 */
package com.belronia.android.party.firebase.gcm

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Base64
import com.belronia.android.BatteryLifeBroadcastReceiver
import com.belronia.android.R
import com.belronia.android.call.manager.CallManagerUseCase
import com.belronia.android.call.twilio.TwilioUseCase
import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.call.twilio.stale.TwilioPhone
import com.belronia.android.call.ui.bubble.BubblesUseCase
import com.belronia.android.common.CallNavigator
import com.belronia.android.common.contact.ContactsCursorUseCase
import com.belronia.android.common.picture.PictureUseCase
import com.belronia.android.common.video.VideoCallUseCase
import com.belronia.android.data.AssistantAudioFile
import com.belronia.android.data.CallLogItem
import com.belronia.android.data.CustomCallAction
import com.belronia.android.data.VoicemailItem
import com.belronia.android.device.dialer.TelephonyUseCase
import com.belronia.android.di.Ref
import com.belronia.android.event.ScreenerTextEvent
import com.belronia.android.event.TestCallEvent
import com.belronia.android.event.VoicemailEvent
import com.belronia.android.feature.billing.BillingUseCase
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.feedback.FeedbackUseCase
import com.belronia.android.party.firebase.FirebaseStoreUseCase
import com.belronia.android.phone.missedcall.MissedCallUseCase
import com.belronia.android.server.BelroNiaService
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.notification.NotificationUseCase
import com.belronia.android.storage.HangupTextUseCase
import com.belronia.android.storage.data.AudioFilesListener
import com.belronia.android.storage.db.sql.BelroNiaSQLLiteOpenHelper
import com.belronia.android.ui.HangupActivity
import com.belronia.android.ui.call.screener.ScreenerActivity
import com.belronia.android.ui.call.screener.ScreenerController
import com.belronia.android.ui.call.smart.SmartReplyUseCase
import com.belronia.android.utils.JSONUtils
import com.belronia.android.utils.SimpleMD5
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.device.dialer.CallUseCase
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.google.firebase.storage.StorageMetadata
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.ByteArrayOutputStream
import kotlin.math.abs

/**
 * Implements FirebaseMessageUseCase using the injected collaborators and keeps no mutable fields
 * of its own. The video-call use case is reached through videoCallUseCaseRef, which
 * getVideoCallUseCase invokes each time a video handler runs.
 */
class FirebaseMessageUseCaseImpl(

    private val context: Context,
    private val feedbackUseCase: FeedbackUseCase,
    private val serviceUseCase: ServiceUseCase,
    private val missedCallUseCase: MissedCallUseCase,
    private val pictureUseCase: PictureUseCase,
    private val sqlLiteOpenHelper: BelroNiaSQLLiteOpenHelper,
    private val events: EventsUseCase,
    private val preferenceUseCase: PreferenceUseCase,
    private val callNavigator: CallNavigator,
    private val callManagerUseCase: CallManagerUseCase,
    private val remoteUseCase: FirebaseRemoteUseCase,
    private val firebaseActionUseCase: FirebaseStoreUseCase,
    private val streamHandlerUseCase: StreamHandlerUseCase,
    private val twilioPhone: TwilioPhone,
    private val twilioUseCase: TwilioUseCase,
    private val billingUseCase: BillingUseCase,
    private val contactsCursorUseCase: ContactsCursorUseCase,
    private val smartReplyUseCase: SmartReplyUseCase,
    private val notificationUseCase: NotificationUseCase,
    private val bubblesUseCase: BubblesUseCase,
    private val videoCallUseCaseRef: Ref<VideoCallUseCase>,
    private val telephonyUseCase: TelephonyUseCase,
    private val callUseCase: CallUseCase,
) : FirebaseMessageUseCase {

    /**
     * The token always goes to feedbackUseCase, but the server and Twilio hear about it only when
     * it differs from the stored "registration_id". For example, if the stored value is "a" and
     * the new token is "a", nothing more happens. If there is no stored value, or it is empty, the
     * new token is registered whatever it is.
     */
    override fun updateToken(newToken: String) {
        Timber.i("updateRegistrationToken")

        // Keep last device Token
        feedbackUseCase.setPushNotificationRegistrationToken(newToken)

        // Check to see if the registration token changed.
        val previousToken = preferenceUseCase.getSharedPreference("registration_id", null)

        if (previousToken.isNullOrEmpty()
            || (newToken.isNotEmpty() && previousToken.isNotEmpty() && previousToken != newToken)
        ) {
            // The token is saved locally before the server call and without depending on its
            // outcome. The Twilio token is updated only after the server answers Status.OK.
            storeGCMToken(newToken)
            serviceUseCase.updateGCMRegistration(newToken) { response ->
                if (response.status == Status.OK) {
                    twilioUseCase.updateToken(newToken)
                } else {
                    Timber.e("Error: $response")
                }
            }
        }
    }

    override fun handleMessage(message: JSONObject) {
        // optString returns an empty string when "action" is missing, so the check below covers
        // both a missing and an empty action.
        val action: String? = message.optString("action")
        if (action.isNullOrEmpty()) {
            events.logEvent("gcm_no_action")

            Timber.w("Message without action: $message")
            return
        }

        // Without an account id and token, no handler runs. The message is only logged as an event
        // and dropped.
        val accountId = Utils.getAccountId(context)
        val accountToken = Utils.getAccountToken(context)
        if (accountId == null || accountToken == null) {
            events.logEvent("gcm_host_invalid_account")

            return
        }

        // The stream handler gets the first chance at every action. When it returns true, the
        // message is treated as consumed, and the service start and dispatch below are skipped.
        if (streamHandlerUseCase.handleMessage(action, message)) {
            return
        }

        events.logTrace("FirebaseMessageUseCaseImpl.handleMessage($action)")

        // Runs for every message that reaches dispatch, including actions that match no branch
        // below.
        twilioUseCase.checkToken()

        // Starting a service from the background can throw on newer Android versions. The failure
        // is only logged, so dispatch still happens.
        try {
            context.startService(Intent(context, BelroNiaService::class.java))
        } catch (e: Exception) {
            events.logError("handleMessage service", e)
        }

        // Actions with no branch fall through silently. Each handler reads its own fields from the
        // same message object.
        when (action) {
            "call" -> handleCall(message)
            "call_action" -> handleCallAction(message)
            "reset" -> Utils.resetAndRestart(context)
            "trace_on" -> handleTrace(true)
            "trace_off" -> handleTrace(false)
            "notification" -> handleNotification(message)
            "update" -> handleUpdate()
            "quick_replies" -> handleQuickReplies(message)
            "device" -> handleDevice(message)
            "screener" -> handleScreener(message)
            "transcription" -> handleTranscription(message)
            "hangup" -> handleHangup()
            "contacts" -> handleContacts(message)
            "contact_image" -> handleContactImage(message)
            "call_recording" -> handleCallRecording(message)
            "status" -> handleStatus(message)
            "verify_number" -> {
                // Only verify_number stamps this timestamp, and it does so before the handler
                // runs.
                BelroNiaClient.LAST_HOST_MESSAGE = System.currentTimeMillis()
                handleVerifyNumber(message)
            }
            "number_deleted" -> handleNumberDeleted(message)
            "voicemail" -> handleVoicemailLegacy(message)
            "screener_reply" -> handleScreenerReply(message)
            "subscription" -> handleSubscription()
            "subscription_deleted" -> handleSubscriptionDeleted()
            "call_log" -> handleCallLog(message)
            "remote_config" -> handleRemoteConfig()

            "twilio_hangup" -> handleTwilioHangup(message)

            "screener_repeat" -> handleScreenerRepeat(message)

            "conference" -> handleConference(message)

            "read_voicemail" -> handleVoicemailRead(message)
            "read_voicemail_all" -> handleAllVoicemailRead()

            "video_call_answer" -> handleVideoCallAnswer(message)
            "video_call_hangup" -> handleVideoCallHangup(message)
            "video_call_incoming" -> handleVideoCallIncoming(message)
            "video_call_reject" -> handleVideoCallReject(message)
            "video_call_ringing" -> handleVideoCallRinging(message)
            "voicemail_test" -> handleVoicemailTest(message)
        }
    }

    /**
     * Passes the bubble preference from bubblesUseCase along with each message notification, so
     * all message notifications built here use the same bubble setting.
     */
    private fun addMessageNotification(intent: Intent, callSid: String, contact: String, text: String, isCallerReply: Boolean) {
        notificationUseCase.showBubbleNotification(
            intent, callSid, contact, text, isCallerReply,
            bubblesUseCase.shouldUseSystemBubbles
        )
    }

    /**
     * Marks every unread voicemail as read and writes back only the rows that changed. Unlike
     * handleVoicemailRead, it leaves readDate as it was. Any database exception is logged rather
     * than thrown.
     */
    private fun handleAllVoicemailRead() {
        try {
            sqlLiteOpenHelper.readVoicemailsFromDatabase()?.also { list ->
                for (voicemail in list) {
                    if (!voicemail.read) {
                        voicemail.read = true
                        sqlLiteOpenHelper.updateVoicemailToDatabase(voicemail)
                    }
                }
            }
        } catch (e: Exception) {
            events.logError("handleAllVoicemailRead", e)
        }
    }

    /**
     * getString throws JSONException when "id" is missing. This happens outside the try, so that
     * exception reaches the caller of handleMessage. An unknown id or an already-read voicemail
     * causes no write.
     */
    fun handleVoicemailRead(message: JSONObject) {
        val id: String = message.getString("id")

        try {
            sqlLiteOpenHelper.getVoicemailByNameId(id)?.also { voicemail ->
                if (!voicemail.read) {
                    voicemail.read = true
                    voicemail.readDate = System.currentTimeMillis()
                    sqlLiteOpenHelper.updateVoicemailToDatabase(voicemail)
                }
            }
        } catch (e: Exception) {
            events.logError("handleVoicemailRead", e)
        }
    }

    /**
     * getString throws when "call_id" is missing. Call notifications are cleared only when
     * twilioPhone knows this call sid, but the disconnect is forwarded in every case.
     */
    fun handleTwilioHangup(message: JSONObject) {
        val callSID: String = message.getString("call_id")

        val details = twilioPhone.getCallDetailsByCallSid(callSID)
        if (details != null) {
            notificationUseCase.clearCallNotifications(details.contact)
        }
        events.logEvent("twilio_hangup")
        Timber.d("twilio_hangup: $callSID")
        twilioPhone.handleDisconnect(callSID)
    }

    /**
     * Handles three sub-actions: hangup, hold and screen. Any other value only produces the flags,
     * cleared notification and event log below. Fields are read with optString, so missing ones
     * become empty strings.
     */
    private fun handleCallAction(message: JSONObject) {
        val callAction: String = message.optString("call_action")
        val from: String = message.optString("from")
        val callSid: String = message.optString("call_id")
        val callId: String = message.optString("id")

        Timber.d("handleCallAction($message)")

        // Receiving a call action is taken as proof that forwarding works. This sets the same
        // flags and clears the same notification as a successful voicemail test and as
        // handleCallLog.
        preferenceUseCase.setSharedPreference("call_forwarded", true)
        preferenceUseCase.setSharedPreference("call_forwarding_test", true)
        preferenceUseCase.setSharedPreference("just_did_uninstall_prep", false)
        notificationUseCase.clear(27)

        // Local copy of the context for use inside the AudioFilesListener callback below.
        val context = this.context

        events.logEvent("call_action", "action", callAction)

        // For hangup, a non-blank url wins over text, and text wins over mode. If all three are
        // blank, no activity is shown.
        if ("hangup" == callAction) {
            val text: String = message.optString("text")
            val url: String = message.optString("url")
            if (!url.isNullOrEmpty() && !url.isBlank()) {
                this.firebaseActionUseCase.getAudioFiles(true, object :
                    AudioFilesListener {
                    override fun onAudioFiles(files: List<AssistantAudioFile>) {
                        val list = ArrayList<AssistantAudioFile>()
                        list.addAll(files)
                        // The url is matched exactly against the fetched files. When none matches,
                        // or the match has no text, the generic playing-audio string is shown
                        // instead.
                        val file: AssistantAudioFile? = getAudioFileByUrl(list, url)
                        val message: String = getString(R.string.playing_audio_file)
                        val text: String = file?.text ?: message
                        HangupActivity.showActivityWithText(context, text, from, callSid)
                    }
                })
            } else if (!text.isNullOrEmpty() && !text.isBlank()) {
                HangupActivity.showActivityWithText(context, text, from, callSid)
            } else {
                val mode = message.optString("mode")
                if (!mode.isNullOrEmpty() && !mode.isBlank()) {
                    HangupActivity.showActivity(context, HangupTextUseCase.HangupMode.from(mode), from, callSid)
                }
            }
        } else if ("hold" == callAction) {
            // Hold looks the call up only by the message's "id". An unknown id creates a new
            // TwilioCall that starts out held and answered and is registered before the shared
            // fields below are filled in.
            val conferenceName: String = message.optString("conference_id")
            val text: String = message.optString("text")
            val language: String = message.optString("lang")
            var twilioCall = this.twilioPhone.getCallDetailsByCallIdentifier(callId)
            // mark as answered
            if (twilioCall == null) {
                twilioCall = TwilioCall(callId)
                twilioCall.apply {
                    isOnHold = true
                    isAnswered = true
                }
                this.twilioPhone.addCallDetails(twilioCall)
            }
            // Fields received in the message overwrite those of an existing call as well as a new
            // one. The caller's text is appended as a message with the current time.
            twilioCall.apply {
                parentCallSid = callSid
                this.callSid = callSid
                contact = from
                this.conferenceName = conferenceName
                this.callAction = callAction
                addMessage(text, callId, System.currentTimeMillis(), true)
            }

            // Uses mode 1 here, while the screen branch uses mode 0. Id, text, language and number
            // come from the same message.
            val callAction = CustomCallAction()
            callAction.apply {
                id = callId
                mode = 1
                this.text = text
                this.language = language
                number = from
            }

            val intent = callNavigator.getConnectedIntent(from)
            addMessageNotification(intent, callSid, from, text, true)

            // A bubble takes the place of the hold confirmation when any bubble is available.
            // Otherwise confirmHoldAction receives the call built above.
            if (bubblesUseCase.isAnyBubblesAvailable()) {
                bubblesUseCase.showIfLive(callAction)
            } else {
                callNavigator.confirmHoldAction(twilioCall)
            }
        } else if ("screen" == callAction) {
            // Screen first looks up by "id", then by "call_id". It creates a held, answered call
            // only when both lookups fail.
            var twilioCall = this.twilioPhone.getCallDetailsByCallIdentifier(callId)
            if (twilioCall == null) {
                twilioCall = this.twilioPhone.getCallDetailsByCallSid(callSid)
                // create twilio call
                if (twilioCall == null) {
                    twilioCall = TwilioCall(callId)
                    twilioCall.apply {
                        isOnHold = true
                        isAnswered = true
                    }
                    this.twilioPhone.addCallDetails(twilioCall)
                }
            }
            // A blank call id falls back to the current time in milliseconds. For example,
            // 1700000000000 becomes the id "1700000000000". The same id is used for the call
            // message and the CustomCallAction.
            val id: String = if (callId.isNullOrBlank()) System.currentTimeMillis().toString() else callId
            val text: String = message.optString("text")
            val url: String = message.optString("url")
            val language: String = message.optString("lang")

            twilioCall.apply {
                parentCallSid = callSid
                setConference(true)
                this.callSid = callSid
                contact = from
                this.callAction = callAction
                addMessage(text, id, System.currentTimeMillis(), true)
            }

            val callAction = CustomCallAction()
            callAction.apply {
                this.id = id
                this.language = language
                this.text = text
                this.mode = 0
                this.url = url
                number = from
            }

            // Make notification with Intent on the activity
            run {
                // The notification is always posted with its own screener intent, even when a
                // bubble is also shown.
                val params = ScreenerController.Params(
                    callSid = callSid, url = url, textToSpeak = text, language = language, isScreenerCall = true, isDeviceCall = false, number = from
                )
                val intent = callNavigator.getScreenerIntent(params)
                addMessageNotification(intent, callSid, from, text, true)

                // When there is a bubble available - then show a bubble with the information
                if (bubblesUseCase.isAnyBubblesAvailable()) {
                    bubblesUseCase.showIfLive(callAction)
                } else {
                    // Builds a second intent from the same parameters for the activity launch.
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // non-activity context.
                    val params = ScreenerController.Params(
                        callSid = callSid, url = url, textToSpeak = text, language = language, isScreenerCall = true, isDeviceCall = false, number = from
                    )

                    val activityIntent = callNavigator.getScreenerIntent(params)
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    // The call is stored on callManagerUseCase before the navigator is given the
                    // intent and the confirm action, and before the activity starts. This way, all
                    // three steps see the same call.
                    callManagerUseCase.twilioCall = twilioCall
                    callNavigator.screeningCallSetIntent(activityIntent)
                    callNavigator.screenerConfirmAction(twilioCall)

                    ScreenerActivity.newInstance(context, activityIntent)
                }
            }
        }
    }

    /**
     * The message's "call_id" is passed as the accountSid argument. Missing fields arrive as empty
     * strings.
     */
    private fun handleConference(message: JSONObject) {
        val name = message.optString("conference_name")
        val id = message.optString("conference_id")
        val accountSid = message.optString("call_id")
        val event = message.optString("event")
        Timber.w("handleConference: ${message.toString(1)}")
        this.twilioPhone.handleConferenceEvent(id, name, accountSid, event)
    }

    @Synchronized
    private fun handleContactImage(message: JSONObject) {
        val clientId: String = message.getString("client_id")
        if (clientId == Utils.getDeviceId(context)) {
            Timber.w("can't handle own message")
            return
        }
        val contactId = message.optLong("contact_id")
        val number = message.optString("number")

        // When no bitmap is found for the contact, nothing is sent back to the requester.
        val contactThumbnail = this.pictureUseCase.getContactBitmap(contactId, false, false, 50)
        if (contactThumbnail != null) {
            val outputStream = ByteArrayOutputStream()
            // JPEG at quality 70. The bytes are Base64-encoded without line breaks to measure
            // their inline size.
            contactThumbnail.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
            val contactThumbnailBytes = outputStream.toByteArray()

            // Small images go inline, larger ones are uploaded and sent as a URL
            val contactImage = Base64.encodeToString(contactThumbnailBytes, Base64.NO_WRAP)
            // Base64 turns n bytes into 4·ceil(n/3) characters. So 2700 bytes (3600 characters)
            // are sent inline, while 3000 bytes (4000 characters) take the upload path and are
            // sent as a URL.
            if (contactImage.length < 3800) {
                sendContactImage(clientId, contactId, number, null, contactImage)
            } else {
                acquireImage(contactThumbnailBytes, object :
                    AcquireListener {
                    override fun onAcquired(uri: Uri?) {
                        sendContactImage(clientId, contactId, number, uri.toString(), null)
                    }
                })
            }
        }
    }

    /**
     * The storage object is named "<accountId>/<MD5 of the bytes>", so identical images map to the
     * same path. The listener is called only after both the upload and the download-URL lookup
     * succeed. A failure is only logged, and no reply is sent.
     */
    private fun acquireImage(byteArray: ByteArray, listener: AcquireListener) {
        val accountId = Utils.getAccountId(context)

        val imageName: String = SimpleMD5.MD5(byteArray)
        val fileRef = this.firebaseActionUseCase.firebaseStorage
            .getReference("$accountId/$imageName")

        val metadata = StorageMetadata.Builder()
            .setContentType("image/jpg")
            .build()
        val uploadTask = fileRef.putBytes(byteArray, metadata)
        // Rethrowing inside continueWithTask makes the chained task fail, so the download URL is
        // never requested after a failed upload.
        uploadTask.continueWithTask {
            if (!it.isSuccessful) {
                it.exception?.also { e -> throw e }
                throw Throwable("Acquire Image Error")
            }

            // Continue with the task to get the download URL
            fileRef.downloadUrl
        }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val downloadUri: Uri? = task.result
                listener.onAcquired(downloadUri)
            } else {
                Timber.e(task.exception, "Unable to upload contacts image data")
            }
        }
    }

    /**
     * Both fields are required, and getString throws when either is missing. A call sid with no
     * local log row leaves the database and the update flag unchanged.
     */
    private fun handleCallRecording(message: JSONObject) {
        val url = message.getString("url")
        val callSID = message.getString("call_sid")
        val log: CallLogItem? = sqlLiteOpenHelper.getCallBySid(callSID)
        if (log != null) {
            log.recording = url
            sqlLiteOpenHelper.updateCallToDatabase(log)
            preferenceUseCase.setSharedPreference("call_log_needs_update", true)
        }
    }

    /**
     * Plays the error sound and shows a notification with the deleted number. An empty string is
     * used when "number" is missing.
     */
    private fun handleNumberDeleted(message: JSONObject) {
        val deletedNumber: String = message.optString("number")
        events.logEvent("number_deleted")
        Utils.playError(context)
        notificationUseCase.showNumberDeletedNotification(deletedNumber)
    }

    /**
     * Sets the "devices_updated" flag, then gives toast, sound and notification feedback. The
     * notification gets -1 when "date" is absent.
     */
    private fun handleDevice(message: JSONObject) {
        events.logEvent("Device")

        preferenceUseCase.setSharedPreference("devices_updated", true)

        UI.showLongToast(context, R.string.new_device)
        Utils.playSonar(context)

        val updateDate = message.optLong("date", -1)
        notificationUseCase.showDeviceNotification(updateDate)
    }

    /**
     * Walks every cursor position and sends contacts in batches of up to 30, each carrying the
     * full count as "total". For example, 75 contacts go out as 30, 30 and 15. Positions where
     * queryContactDetails returns null are skipped, so the batches can add up to less than the
     * total.
     */
    @Synchronized
    private fun handleContacts(message: JSONObject) {
        val callId: String = message.optString("client_id")
        try {
            var array = JSONArray()
            val size = this.contactsCursorUseCase.count
            for (i in 0 until size) {
                this.contactsCursorUseCase.queryContactDetails(i)?.also { details ->
                    if (details.numbers.isEmpty()) {
                        Timber.w("handleContact: contact number is empty")
                    }
                    val json = JSONObject()
                    json.put("name", details.name)
                    json.put("id", details.id)
                    // pictureData is compared with true, so a null value is reported as false.
                    json.put("picture", details.pictureData == true)
                    json.put("favorite", details.starred)

                    val numbers = JSONArray()
                    for (number in details.numbers) {
                        val n = number.number
                        // Empty numbers are left out. A contact with no numbers is still sent,
                        // with an empty "numbers" array.
                        if (!Utils.isEmpty(n)) {
                            numbers.put(n)
                        }
                    }
                    json.put("numbers", numbers)

                    array.put(json)

                    // A fresh array is created after each send rather than cleared. The batch
                    // already handed to the background broadcast therefore keeps its contents.
                    if (array.length() >= 30) {
                        sendContacts(callId, array, size)
                        array = JSONArray()
                    }
                }
            }

            // Sends the last partial batch. When the count is an exact multiple of 30, nothing
            // more is sent here.
            if (array.length() > 0) {
                sendContacts(callId, array, size)
            }

            Timber.d("Contacts size %s", array.length())
        } catch (e: Exception) {
            Timber.w(e, "load contacts error")
        }
    }

    /**
     * Wraps one batch in a "broadcast"/"contacts" message. The network broadcast to the requesting
     * client runs in the Runnable handed to Utils.startThread rather than on the calling path.
     */
    private fun sendContacts(callId: String, array: JSONArray, size: Int) {
        val message = JSONObject()
        try {
            message.put("action", "broadcast")
            message.put("broadcast", "contacts")
            message.put("contacts", array)
            message.put("total", size)
        } catch (e: JSONException) {
            Timber.e(e, "Json Error")
        }

        Utils.startThread(Runnable { BelroNiaClient.getInstance().broadcast(message, callId) })
    }

    /**
     * Callers pass either a URL or inline data. Whichever value is null or empty is left out of
     * the message.
     */
    private fun sendContactImage(clientId: String, contactId: Long, number: String?, imageUrl: String?, data: String?) {
        val message = JSONObject()
        try {
            message.put("action", "broadcast")
            message.put("broadcast", "contact_image")
            if (!imageUrl.isNullOrEmpty()) {
                message.put("url", imageUrl)
            }
            if (!data.isNullOrEmpty()) {
                message.put("data", data)
            }
            message.put("number", number)
            message.put("contact_id", contactId)
        } catch (e: JSONException) {
            Timber.e(e, "Json Error")
        }

        Utils.startThread(Runnable {
            BelroNiaClient.getInstance().broadcast(message, clientId)
        })
    }

    /**
     * The caller's text is added to smartReplyUseCase before suggestions are requested. The reply,
     * sent from the callback, echoes the original text so the requester can tell which message the
     * suggestions answer.
     */
    @Synchronized
    private fun handleQuickReplies(message: JSONObject) {
        val text: String = message.optString("text")
        val contact: String = message.optString("from")
        val callId: String = message.optString("client_id")

        smartReplyUseCase.addCallerText(text, contact)
        smartReplyUseCase.querySuggestions { quickReplies ->
            try {
                val result = JSONObject()
                result.put("action", "broadcast")
                result.put("broadcast", "quick_replies_result")
                val arr = JSONArray()
                for (reply in quickReplies) {
                    arr.put(reply)
                }
                result.put("replies", arr)
                result.put("text", text)

                Utils.startThread(Runnable { BelroNiaClient.getInstance().broadcast(result, callId) })
            } catch (e: Exception) {
                Timber.e(e, "Error sending result")
            }

        }
    }

    /**
     * Only logs the event and calls remoteUseCase.fetch(); nothing here uses the result.
     */
    private fun handleRemoteConfig() {
        events.logEvent("remote_config")

        Timber.i("Fetching remote config parameters")
        remoteUseCase.fetch()
    }

    /**
     * A missing "client_id" throws. If getDeviceStatus fails and returns null, JSONObject.put with
     * null removes the key, so the reply has no "status" field.
     */
    @Synchronized

    private fun handleStatus(message: JSONObject) {
        val callId: String = message.getString("client_id")
        val status = getDeviceStatus()

        val result = JSONObject()
        result.put("action", "broadcast")
        result.put("broadcast", "status")
        result.put("status", status)

        Utils.startThread(Runnable { BelroNiaClient.getInstance().broadcast(result, callId) })
    }

    /**
     * The notification id is offset by 3000 from a freshly generated intent id. The main activity
     * opens with the "update" extra set.
     */
    private fun handleUpdate() {
        val notificationId = Utils.getNewIntentId()
        events.logEvent("update_message")

        try {
            val activityIntent = Intent(context, Utils.getMainActivityClass(context))
            activityIntent.putExtra("update", true)
            notificationUseCase.showGcmNotification(notificationId + 3000, null, getString(R.string.update_message), activityIntent)
        } catch (e: Exception) {
            events.logError("GCM Notification Error", e)
        }
    }

    /**
     * Builds a nested status object covering the device, app install data, forwarding and test
     * flags, build fields, mobile and Wi-Fi state, and battery. Any exception along the way is
     * logged, and the whole result becomes null.
     */
    private fun getDeviceStatus(): JSONObject? {
        try {
            val json = JSONObject().apply {
                put("device_id", Utils.getDeviceId(context))

                val country = telephonyUseCase.getNetworkCountry()
                if (country != null) {
                    put("country", country)
                }

                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                if (packageInfo != null) {
                    put("info",
                        JSONObject().apply {
                            put("install", packageInfo.firstInstallTime)
                            put("update", packageInfo.lastUpdateTime)
                            put("version_code", 314)
                            put("version_name", "0.639")
                            put("package", "com.belronia.android")
                        })
                }

                put("call_forwarding", preferenceUseCase.getBooleanSharedPreference("successful_cf", false))

                put("test", preferenceUseCase.getBooleanSharedPreference("voicemail_test_successful", false))

                put("build",
                    JSONObject().apply {
                        put("device", Build.DEVICE)
                        put("brand", Build.BRAND)
                        put("manufacturer", Build.MANUFACTURER)
                        put("model", Build.MODEL)
                    })

                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                if (connectivityManager != null) {
                    val networkInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                    if (networkInfoMobile != null) {
                        put("mobile",
                            JSONObject().apply {
                                var level: Int? = null

                                // TelephonyManager.getSignalStrength exists only from API 28. On
                                // older devices, and when no strength is reported, "level" is left
                                // out of the mobile object.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                                    val strength = telephonyManager?.signalStrength
                                    if (strength != null) {
                                        level = strength.level
                                        put("level", level)
                                    }
                                }

                                put("available", networkInfoMobile.isAvailable)
                                put("state", networkInfoMobile.state.name)
                                put("connected", networkInfoMobile.isConnectedOrConnecting)
                                put("detailed_state", networkInfoMobile.detailedState.toString())
                            })
                    }

                    val networkInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    if (networkInfoWifi != null) {
                        // The Wi-Fi service is cast without a null check. A failure here is caught
                        // by the outer try, so the whole status is dropped.
                        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        val wifiInfo = wm.connectionInfo
                        @Suppress("DEPRECATION")
                        val signal = WifiManager.calculateSignalLevel(wifiInfo.rssi, 5)
                        put("wifi",
                            JSONObject().apply {
                                put("available", networkInfoWifi.isAvailable)
                                put("level", signal)
                                put("state", networkInfoWifi.state.name)
                                put("connected", networkInfoWifi.isConnectedOrConnecting)
                                put("state", networkInfoWifi.state.toString())
                                put("detailed_state", networkInfoWifi.detailedState.toString())
                            })
                    }
                }

                val batteryLevel = BatteryLifeBroadcastReceiver.batteryLevel
                // Battery data is included only while the receiver's stored level is zero or more.
                if (batteryLevel >= 0) {
                    put("battery",
                        JSONObject().apply {
                            put("level", batteryLevel)
                            put("charging", BatteryLifeBroadcastReceiver.batteryCharging)
                            put("last_update", BatteryLifeBroadcastReceiver.lastUpdate)
                        })
                }
            }

            return json
        } catch (e: Exception) {
            Timber.e(e, "Status error")
        }

        return null
    }

    /**
     * Records an assistant reply. "from" is required. The id falls back to the current time in
     * milliseconds, and the time falls back to now. The reply is added to the caller's call only
     * when twilioPhone has one for that contact.
     */
    private fun handleScreenerReply(message: JSONObject) {
        val contact: String = message.getString("from")
        val text: String = message.optString("text")
        val screenerId: String? = message.optString("screener_id")
        val language: String = message.optString("lang")
        val callSID: String = message.optString("call_id")

        val time = message.optLong("time", System.currentTimeMillis())

        val id: String = if (screenerId.isNullOrEmpty()) System.currentTimeMillis().toString() else screenerId

        val call = this.twilioPhone.getCallDetailsByContact(contact)
        if (call != null) {
            call.addMessage(text, id, time, true)
        }

        // The notification intent carries only the call sid and number, with no text to speak,
        // unlike the one built in handleScreener.
        val params = ScreenerController.Params(
            callSid = callSID, isScreenerCall = true, number = contact
        )
        val intent = this.callNavigator.getScreenerIntent(params)
        addMessageNotification(intent, callSID, contact, text, true)

        // The last argument is false here and true in handleScreener. This matches the
        // isAssistantReply values of the two events.
        bubblesUseCase.updateIfLive(text, id, contact, false)
        val screenerTextEvent = ScreenerTextEvent(
            screenerId = id, number = contact, language = language, screenerText = text, partial = false, isAssistantReply = true
        )
        this.callNavigator.screenerTextEvent(screenerTextEvent)
    }

    /**
     * "from" is required, and getString throws without it. The contact is passed straight to the
     * navigator.
     */
    private fun handleScreenerRepeat(message: JSONObject) {
        val contact: String = message.getString("from")
        this.callNavigator.screenerRepeatThat(contact)
    }

    /**
     * Handles caller speech. The text event is posted for partial and final results alike. The
     * call-sid lookup may find no call, in which case no message is stored.
     */
    private fun handleScreener(message: JSONObject) {
        val contact: String = message.getString("from")
        val text: String = message.optString("text")
        val callSID: String = message.optString("call_id")
        val partial: Boolean = message.optBoolean("partial", false)
        val language: String = message.optString("lang")
        val id: String = message.optString("screener_id")

        val event = ScreenerTextEvent(
            screenerId = id, number = contact, language = language, screenerText = text, partial = partial, isAssistantReply = false
        )
        this.callNavigator.screenerTextEvent(event)

        val twillioCall = this.twilioPhone.getCallDetailsByCallSid(callSID)
        if (twillioCall != null) {
            twillioCall.addMessage(text, id, System.currentTimeMillis(), false)
        }

        // Only a final result plays the sound and posts a notification. This avoids repeated
        // alerts while a transcription is still partial.
        if (!partial) {
            Utils.playReceived(context)

            val params = ScreenerController.Params(
                callSid = callSID, textToSpeak = text, language = language, isScreenerCall = true, number = contact
            )
            val intent = this.callNavigator.getScreenerIntent(params)
            addMessageNotification(intent, callSID, contact, text, false)
        }

        bubblesUseCase.updateIfLive(text, id, contact, true)
    }

    /**
     * Acts only when a "voicemail" object with "text" matches a stored voicemail. A missing "read"
     * field makes getBoolean throw, and there is no try here to catch it.
     */
    @Synchronized
    private fun handleTranscription(message: JSONObject) {
        val transcription = message.optJSONObject("voicemail")
        if (transcription != null) {
            if (transcription.has("text")) {
                val id = transcription.optString("id")
                val voicemail = this.sqlLiteOpenHelper.getVoicemailByNameId(id)
                if (voicemail != null) {
                    voicemail.text = transcription.optString("text")
                    this.sqlLiteOpenHelper.updateVoicemailToDatabase(voicemail)

                    // Saving the transcription also triggers addVoicemail, which removes the
                    // matching call record.
                    addVoicemail(voicemail)

                    if (!transcription.getBoolean("read")) {
                        showVoicemailNotification(voicemail)
                    }
                }
            }
        }
    }

    private fun handleHangup() {
        events.logEvent("hangup")
        Utils.hangupCall(context)
    }

    /**
     * Only the "success" status is handled; other statuses are ignored. On success, an empty
     * number logs an error event instead of saving "phone_number".
     */
    @Synchronized

    private fun handleVerifyNumber(message: JSONObject) {
        try {
            val status = message.optString("status")
            if ("success" == status) {
                events.logEvent("number_verification_success")

                val number = message.optString("number")
                if (number.isNotEmpty()) {
                    UI.showLongToast(context, R.string.number_verified)
                    preferenceUseCase.setSharedPreference("phone_number", number)
                } else {
                    events.logEvent("number_verification_error", "status", status)
                }
            }
        } catch (e: Exception) {
            Timber.w(e, "call log error")
        }
    }

    private fun handleNotification(json: JSONObject) {
        // Passing null as the fallback makes missing fields come back as null, so the blank checks
        // below treat absent and empty alike.
        val message = json.optString("message", null)
        val title = json.optString("title", null)
        val url = json.optString("url", null)
        if (message.isNullOrBlank() && title.isNullOrBlank()) {
            return
        }

        // Ids are reduced to the range -999 to 999 and later shifted by 3000. For example, 12345
        // becomes 345 and then 3345, while -5 gives 2995.
        val intId = json.optInt("notification_id", 0) % 1000

        events.logEvent("gcm_notification")

        try {
            val activityIntent = Intent(context, Utils.getMainActivityClass(context))
            activityIntent.putExtra("url", url)

            // Only the presence of these keys matters; their values are ignored. Each one becomes
            // a true extra on the main activity intent.
            if (json.has("voicemail")) {
                activityIntent.putExtra("voicemail", true)
            }
            if (json.has("devices")) {
                activityIntent.putExtra("devices", true)
            }
            if (json.has("numbers")) {
                activityIntent.putExtra("numbers", true)
            }

            notificationUseCase.showGcmNotification(intId + 3000, title, message ?: "", activityIntent)
        } catch (e: Exception) {
            events.logError("GCM Notification Error", e)
        }
    }

    /**
     * The voicemail is acknowledged to the server first. Only an OK reply leads to cancelling the
     * missed-call notification, inserting the row, notifying, removing the call record and posting
     * VoicemailEvent. The update flag is set whenever a "voicemail" object is present, even if its
     * id is empty or parsing fails.
     */
    @Synchronized
    private fun handleVoicemailLegacy(message: JSONObject) {
        val voicemail = message.optJSONObject("voicemail")
        if (voicemail != null) {
            val callId = voicemail.optString("id")
            if (!callId.isNullOrEmpty()) {
                JSONUtils.toVoicemail(voicemail)?.also { voicemailItem ->
                    serviceUseCase.ackVoicemail(callId) { response ->
                        if (response.isOk) {
                            // Uses the same id formula as getMissedCallNotificationId, so the
                            // notification issued for this address is the one cancelled.
                            notificationUseCase.cancel(getMissedCallNotificationId(voicemailItem.address))

                            sqlLiteOpenHelper.insertVoicemailToDatabase(voicemailItem)

                            showVoicemailNotification(voicemailItem)
                            addVoicemail(voicemailItem)

                            EventBus.getDefault().post(
                                VoicemailEvent()
                            )
                        }
                    }
                }
            }
            preferenceUseCase.setSharedPreference("voicemails_needs_update", true)
        }
    }

    /**
     * Passes the item directly to notificationUseCase. Internal visibility lets other code in the
     * module trigger the same notification.
     */
    internal fun showVoicemailNotification(voicemail: VoicemailItem) {
        notificationUseCase.showVoicemailNotification(voicemail)
    }

    private fun handleSubscription() {
        // The result of the subscription check is ignored through an empty callback.
        billingUseCase.checkSubscription { }
    }

    /**
     * Deletes locally stored numbers before prompting the user to reactivate.
     */
    private fun handleSubscriptionDeleted() {
        this.sqlLiteOpenHelper.deleteNumbersFromDatabase()

        notificationUseCase.showActivateBelroNiaNotification()
    }

    /**
     * On a Sprint device, a test that has already passed is not re-evaluated. Otherwise, "success"
     * (false when missing) sets the "voicemail" and "voicemail_test_successful" preferences and
     * the user attribute.
     */
    private fun handleVoicemailTest(message: JSONObject) {
        val wasSuccessful = preferenceUseCase.getBooleanSharedPreference("voicemail_test_successful", false)

        if (Utils.isSprint(context) && wasSuccessful) {
            return
        }

        val success = message.optBoolean("success", false)

        feedbackUseCase.setUserAttribute("Test Call", if (success) "Successful" else "Unsuccessful")

        val intent = Intent(context, Utils.getMainActivityClass(context))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("voicemail", true)

        preferenceUseCase.setSharedPreference("voicemail", success)
        preferenceUseCase.setSharedPreference("voicemail_test_successful", success)

        val carrier = preferenceUseCase.getSharedPreference("selected_carrier", "Unknown")

        if (success) {
            events.logEvent("voicemail_test_success", "operator", carrier)

            UI.showLongToast(context, R.string.test_call_forwarding_success)
            Utils.playSonar(context)

            EventBus.getDefault().post(
                TestCallEvent(true)
            )

            // On success, the failure counter and related flags are deleted. The next failure then
            // reads the default 0 and stores 1.
            preferenceUseCase.deleteSharedPreferences("tests_failed", "successful_cf", "troubleshooting_cf")
            preferenceUseCase.setSharedPreference("call_forwarded", true)
            preferenceUseCase.setSharedPreference("call_forwarding_test", true)
            preferenceUseCase.setSharedPreference("just_did_uninstall_prep", false)

            notificationUseCase.clear(27)
        } else {
            val error = message.optString("error", "unknown")
            events.logEvent("voicemail_test_unsuccessful", "error", error, "operator", carrier)

            EventBus.getDefault().post(
                TestCallEvent(false, error, carrier)
            )

            // The "forwarded_from" error gets its own operator-specific message. Every other
            // error, including the default "unknown", gets the generic one.
            if ("forwarded_from" == error) {
                UI.showLongToast(context, R.string.test_voicemail_call_failed_operator)
            } else {
                UI.showLongToast(context, R.string.test_call_forwarding_failed)
            }
            Utils.playError(context)

            preferenceUseCase.setSharedPreference("voicemail_test_successful", false)
            preferenceUseCase.setSharedPreference("call_forwarding_test", false)
            preferenceUseCase.setSharedPreference("troubleshooting_cf", false)

            notificationUseCase.showTestCallFailedNotification()

            // Increments the stored failure count, for example from 2 to 3.
            val numberOfTests = preferenceUseCase.getLongSharedPreference("tests_failed", 0L)
            preferenceUseCase.setSharedPreference("tests_failed", numberOfTests + 1)
        }
    }

    /**
     * Writes the token, together with a client version value, only when the stored token is
     * missing or different. Repeat calls with the same token make no writes.
     */
    private fun storeGCMToken(token: String) {
        val preference = "registration_id"
        val oldToken: String? = preferenceUseCase.getSharedPreference(preference)
        if (oldToken == null || oldToken != token) {
            preferenceUseCase.setSharedPreference("client_version", "0.952")
            preferenceUseCase.setSharedPreference(preference, token)
        }
    }

    /**
     * A missing or empty number stops here before any event is logged.
     */
    private fun handleCall(message: JSONObject) {
        val number = message.optString("number")
        if (number.isNullOrEmpty()) {
            return
        }

        events.logEvent("remote_call")

        callUseCase.callNumber(number)
    }

    /**
     * Returns the first file whose url equals the given one exactly. It returns null for a null or
     * empty list, when nothing matches, or if iteration throws.
     */
    private fun getAudioFileByUrl(list: List<AssistantAudioFile>?, url: String?): AssistantAudioFile? {
        if (list != null && list.isNotEmpty()) {
            try {
                for (f in list) {
                    if (f.url == url) {
                        return f
                    }
                }
            } catch (e: Exception) {
                events.logError("Audio File error", e)
            }
        }
        return null
    }

    /**
     * Missing fields fall back to empty strings, and a missing date falls back to now. The
     * "call_log_needs_update" flag is set for every message.
     */
    private fun handleCallLog(message: JSONObject) {
        val log = message.optString("address")
        val type = message.optString("call_type")
        val date = message.optLong("date", System.currentTimeMillis())
        val forwardingNumber = message.optString("forwarded_from")

        Timber.d("Process call_log: $message")

        // The forwarding flags are set only the first time a non-blank "forwarded_from" arrives.
        // Once "call_forwarded" is true, this block is skipped.
        if (!forwardingNumber.isNullOrEmpty() && !forwardingNumber.isBlank() && !preferenceUseCase.getBooleanSharedPreference("call_forwarded", false)) {
            // We were told who we're being forwarded from, so let's clean up any open notifications for that
            preferenceUseCase.setSharedPreference("call_forwarded", true)
            preferenceUseCase.setSharedPreference("call_forwarding_test", true)
            preferenceUseCase.setSharedPreference("just_did_uninstall_prep", false)
            notificationUseCase.clear(27)
        }
        // The comparison ignores case, so "MISSED" also triggers the missed-call query.
        if (type.equals("missed", ignoreCase = true)) {
            missedCallUseCase.queryAndIssueMissedCallNotifications()
        }

        preferenceUseCase.setSharedPreference("call_log_needs_update", true)
    }

    private fun handleTrace(enable: Boolean) {
        events.setTracingEnabled(enable)
    }

    /**
     * Each video handler calls this again instead of keeping a field, so every use goes through
     * videoCallUseCaseRef.
     */
    private fun getVideoCallUseCase(): VideoCallUseCase {
        return videoCallUseCaseRef.invoke()
    }

    /**
     * Nothing is read unless canUse is true. "room" and "from" are both required here and throw
     * when missing.
     */
    private fun handleVideoCallAnswer(message: JSONObject) {
        if (getVideoCallUseCase().canUse) {
            val room: String = message.getString("room")
            val from: String = message.getString("from")

            getVideoCallUseCase().answerCall(from, room)
        }
    }

    /**
     * "room" is required, but "from" is optional and becomes an empty string when absent.
     */
    private fun handleVideoCallHangup(message: JSONObject) {
        if (getVideoCallUseCase().canUse) {
            val room: String = message.getString("room")
            val from: String = message.optString("from")

            getVideoCallUseCase().hangupCall(from, room)
        }
    }

    /**
     * Like answer, both "room" and "from" must be present.
     */
    private fun handleVideoCallIncoming(message: JSONObject) {
        if (getVideoCallUseCase().canUse) {
            val room: String = message.getString("room")
            val from: String = message.getString("from")

            getVideoCallUseCase().incomingCall(from, room)
        }
    }

    /**
     * As with hangup, only "room" is required.
     */
    private fun handleVideoCallRinging(message: JSONObject) {
        if (getVideoCallUseCase().canUse) {
            val room: String = message.getString("room")
            val from: String = message.optString("from")

            getVideoCallUseCase().ringingCall(from, room)
        }
    }

    /**
     * Only the room is passed on; the sender is not read.
     */
    private fun handleVideoCallReject(message: JSONObject) {
        if (getVideoCallUseCase().canUse) {
            val room: String = message.getString("room")

            getVideoCallUseCase().rejectedCall(room)
        }
    }

    /**
     * Adding a voicemail here only removes the call record tied to it. The database insert is done
     * by the callers.
     */
    internal fun addVoicemail(voicemail: VoicemailItem) {
        deleteCallForVoicemailItem(voicemail)
    }

    /**
     * The server delete comes first, and the local row is removed only after an OK reply and when
     * the call id is found locally. A blank call id does nothing.
     */
    private fun deleteCallForVoicemailItem(voicemail: VoicemailItem) {
        try {
            val callId: String = voicemail.callId
            if (!callId.isNullOrEmpty()) {
                this.serviceUseCase.deleteCall(callId) {
                    if (it.isOk) {
                        val call: CallLogItem? = sqlLiteOpenHelper.getCallByNameId(callId)
                        if (call != null) {
                            sqlLiteOpenHelper.deleteCall(call)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            events.logError("delete call error", e)
        }
    }

    /**
     * Maps an address to an id from 50000 to 50999. A hashCode of -1234 gives -234, then 234, then
     * 50234. A null address gives 50000.
     */
    internal fun getMissedCallNotificationId(module: String?): Int {
        if (module != null) {
            return 50000 + abs(module.hashCode() % 1000)
        }
        return 50000
    }

    /**
     * Callback for acquireImage. It is invoked only after a successful upload, with the download
     * URI.
     */
    interface AcquireListener {
        fun onAcquired(uri: Uri?)
    }

    /**
     * Reads string resources through the injected context. It is also called from inside the
     * audio-file listener.
     */
    fun getString(resId: Int): String {
        return context.getString(resId)
    }
}
