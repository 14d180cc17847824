package com.belronia.android.call

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import com.belronia.android.TestBackend
import com.belronia.android.call.CallsTestSupport.app
import com.belronia.android.call.CallsTestSupport.root
import com.belronia.android.data.VoicemailItem
import com.belronia.android.voicemail.VoicemailReceiver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** The system voicemail app asks (FETCH_VOICEMAIL) for the recording of one of our voicemails. */
@RunWith(RobolectricTestRunner::class)
class VoicemailReceiverTest {

    /** Stands in for the platform's voicemail provider (com.android.voicemail), which a device has. */
    class VoicemailProviderStandIn : ContentProvider() {
        val updates = mutableListOf<ContentValues>()
        var onMainThread = false
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("_id", "number", "date", "duration", "source_package", "source_data", "is_read", "has_content"))
                .apply { addRow(arrayOf<Any>(1L, "+15552223333", 1_000L, 30L, context!!.packageName, "vm-1", 0, 0)) }
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?): Int {
            onMainThread = Looper.myLooper() == Looper.getMainLooper(); updates += values!!; return 1
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun fetchWritesTheRecordingIntoTheVoicemail() {
        CallsTestSupport.signIn("voicemail")
        val audio = ByteArray(64) { it.toByte() }
        val url = TestBackend.server.baseUrl() + "/files/vm-1.mp3"
        (URL(url).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "audio/mpeg")
            outputStream.use { it.write(audio) }; inputStream.close()
        }
        root.CADbAccess.insertOrUpdateVoicemail(VoicemailItem().apply { setBelroNiaId("vm-1"); setRecording(url); setFrom("+15552223333"); setCallId("CAv1"); setDuration(30); setDate(1_000L); setRead(false) })
        val provider = Robolectric.setupContentProvider(VoicemailProviderStandIn::class.java, "com.android.voicemail")
        val uri = Uri.parse("content://com.android.voicemail/voicemail/1")
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, written)

        // The manifest receiver is guarded by ADD_VOICEMAIL, which only the phone's voicemail app
        // holds; Robolectric does not route the broadcast to it, so it is handed over directly.
        VoicemailReceiver().onReceive(
            app, Intent("android.intent.action.FETCH_VOICEMAIL").setDataAndType(uri, "vnd.android.cursor.item/voicemail")
        )

        assertTrue(CallsTestSupport.waitFor { provider.updates.isNotEmpty() })
        assertArrayEquals(audio, written.toByteArray())
        assertEquals(1, provider.updates.single().getAsInteger("has_content"))
        // The download and write run off the main thread, where a device forbids network work.
        assertFalse(provider.onMainThread)
    }
}
