/*
 * Receives Firebase Cloud Messaging pushes and token refreshes and routes them to use cases that
 * are pulled lazily from the application's componentRoot. Each message is first offered to the
 * Twilio Voice SDK. If it is not a call push, any notification part is shown, then the "message"
 * data string is parsed as a JSON object and handed to FirebaseMessageUseCase. Any exception on
 * that path is caught and logged as an event error with the text decoded so far. New tokens go to
 * both the message use case and AppsFlyer.
 */
package com.belronia.android.party.firebase.gcm

import android.os.Bundle
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.call.twilio.stale.TwilioPhone
import com.belronia.android.di.ComponentRoot
import com.belronia.android.party.appsflyer.AppsFlyerUseCase
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.notification.NotificationUseCase
import com.belronia.android.utils.FileUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.twilio.voice.Voice
import org.json.JSONObject
import org.json.JSONTokener
import timber.log.Timber
import java.io.ByteArrayInputStream
import java.nio.charset.Charset

class FirebaseMessagePushNotificationService : FirebaseMessagingService() {

    /**
     * Lazy so the cast to BelroNiaApplication waits until the first message or token, when
     * the application context is available.
     */
    private val componentRoot: ComponentRoot by lazy {
        val app =
            applicationContext as BelroNiaApplication

        app.componentRoot
    }

    /**
     * Each use case is looked up from componentRoot on first access, so nothing is resolved until
     * a message or token arrives.
     */
    private val events: EventsUseCase by lazy { componentRoot.events }
    private val appsFlyer: AppsFlyerUseCase by lazy { componentRoot.appsFlyerUseCase }
    private val firebaseMessageUseCase: FirebaseMessageUseCase by lazy { componentRoot.firebaseMessageUseCase }
    private val notificationUseCase: NotificationUseCase by lazy { componentRoot.notificationUseCase }
    private val twilioPhone: TwilioPhone by lazy { componentRoot.twilioPhone }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Declared outside the try so the catch can include it in the error log; it stays null
        // when the failure happens before decoding.
        var processMessage: String? = null
        try {
            val bundle = Bundle()
            val data = remoteMessage.data
            for (entry in data.entries) {
                bundle.putString(entry.key, entry.value)
            }
            Timber.d("onMessageReceived: GCM data received: %s", remoteMessage.data)

            // Twilio call pushes are consumed by the Voice SDK
            if (Voice.handleMessage(applicationContext, remoteMessage.data, twilioPhone)) {
                return
            }

            val notification = remoteMessage.notification
            if (notification != null) {
                val title = notification.title
                val body = notification.body
                // Ids cycle 0 through 9 from the shared counter; for example, the 12th
                // notification since start sees counter 11 and gets id 1.
                val notificationId = firebaseNotificationId++ % 10
                if (body != null) {
                    notificationUseCase.showMessageReceivedNotification(
                        notificationId, title, body
                    )
                }
            }
            System.currentTimeMillis()
            val message = bundle.getString("message")
            // A notification-only push reaches here after being shown and is still logged as
            // gcm_no_message.
            if (message.isNullOrEmpty()) {
                events.logEvent("gcm_no_message")
                Timber.w("GCM no message data!!")
                return
            }
            val byteStream = ByteArrayInputStream(message.toByteArray(Charset.forName("UTF-8")))
            val streamData = FileUtils.getStreamData(byteStream)
            processMessage = String(streamData, Charset.forName("UTF-8"))
            Timber.i("Incoming GCM message:$processMessage")

            // A payload that is valid JSON but not an object fails this cast, which the catch
            // below logs.
            val messageData = JSONTokener(processMessage).nextValue() as JSONObject
            firebaseMessageUseCase.handleMessage(messageData)

        } catch (e: Exception) {
            events.logError("GCM Error: $processMessage", e)
        }
    }

    override fun onNewToken(token: String) {
        Timber.d("onTokenRefresh")
        super.onNewToken(token)
        firebaseMessageUseCase.updateToken(token)
        appsFlyer.updateServerUninstallToken(token)
    }

    companion object {
        private var firebaseNotificationId = 0
    }
}
