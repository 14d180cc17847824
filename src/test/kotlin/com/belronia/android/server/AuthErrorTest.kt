package com.belronia.android.server

import android.app.NotificationManager
import com.belronia.android.R
import com.belronia.android.data.VoiceItem
import com.belronia.android.server.endpoint.data.GreetingResponse
import com.belronia.android.server.endpoint.data.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.belronia.android.ui.main.calllog.data.CallLogQueryResult
import com.belronia.android.ui.main.calllog.data.CallLogUseCase
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthErrorTest {

    /** error_code token_expired: the client logs in again with the sign-in token and repeats the call. */
    @Test
    fun expiredTokenLogsInAgainAndRetries() {
        val t = ServerTestApp("+15551110007")
        t.createAndLogin()
        t.backend.seed("""{"accounts":[{"uid":"+15551110007","token":"stale-token","token_expires":1,
            "greetings":{"":{"text":"Hello there","language":"en-US"}}}]}""")
        // Logged in a day ago with a token that has since expired.
        t.root.preferenceUseCase.setSharedPreference("account_token", "stale-token")
        t.root.preferenceUseCase.setSharedPreference("login_time", System.currentTimeMillis() - 86_400_000L)

        val read = t.answer<GreetingResponse> { t.root.serviceUseCase.getGreeting(null, it) }
        assertEquals(Status.OK, read.status)
        assertEquals("Hello there", read.text)
        assertNotEquals("stale-token", t.pref("account_token"))
    }

    /**
     * token_expired on the call log: the login-error notification (its own id 2, tapping opens
     * the app) replaces nothing else, and the call log's re-login stores a fresh token.
     */
    @Test
    fun expiredTokenOnCallLogShowsLoginErrorAndLogsInAgain() {
        val t = ServerTestApp("+15551110008")
        t.createAndLogin()
        t.backend.seed("""{"accounts":[{"uid":"+15551110008","token":"old-token","token_expires":1}]}""")
        t.root.preferenceUseCase.setSharedPreference("account_token", "old-token")
        t.root.preferenceUseCase.setSharedPreference("login_time", System.currentTimeMillis() - 86_400_000L)

        t.root.callLogUseCase.acquire(object : CallLogUseCase.AcquireListener {
            override fun onAcquireUpdate(items: List<VoiceItem>, result: CallLogQueryResult?) {}
            override fun onAcquireComplete(items: List<VoiceItem>, result: CallLogQueryResult?) {}
        })
        val manager = t.app.getSystemService(NotificationManager::class.java)
        val shown = t.await { shadowOf(manager).getNotification(2) }
        assertEquals(t.app.getString(R.string.login_error), shadowOf(shown).contentText)
        // Android 12+ (targetSdk 34) throws on a PendingIntent without FLAG_IMMUTABLE/MUTABLE.
        assertTrue(shadowOf(shown.contentIntent).isImmutable)
        val fresh = t.await { t.pref("account_token")?.takeIf { it != "old-token" } }
        assertEquals(Status.OK, t.answer<Status> { t.root.serviceUseCase.deleteAllCalls(it) })
        assertNotEquals("old-token", fresh)
    }
}
