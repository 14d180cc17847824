package com.belronia.android.editors

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import com.belronia.android.R
import com.belronia.android.ui.playback.RecordWizardActivity
import com.github.angads25.toggle.widget.LabeledSwitch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A document provider that hands out one picked audio file. */
class PickedAudioProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "audio/wav"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "picked.wav"), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PickedGreetingTest {

    /** Audio greeting: a picked WAV is uploaded through Storage and its URL set as the greeting. */
    @Test
    fun pickedFileIsUploadedAndSetAsGreeting() {
        val account = SignedIn("picked", ""","greetings":{"":{"url":"http://127.0.0.1:9/old.wav"}}""")
        val app = RuntimeEnvironment.getApplication()
        val wav = "RIFF....WAVEfmt ".toByteArray() + ByteArray(400) { (it % 50).toByte() }
        File(app.cacheDir, "picked.wav").writeBytes(wav)
        Robolectric.setupContentProvider(PickedAudioProvider::class.java, "picked.audio")
        val intent = Intent(app, RecordWizardActivity::class.java).putExtra("default", true)
        val activity = Robolectric.buildActivity(RecordWizardActivity::class.java, intent).setup().get()
        val pick = activity.findViewById<View>(R.id.selectFileLayout)
        waitFor("the current greeting") { activity.greetingUrl != null }
        // The user switches the wizard to the audio greeting.
        val audio = activity.findViewById<LabeledSwitch>(R.id.audioSwitch)
        if (!audio.isOn) audio.performClick()
        assertEquals(View.VISIBLE, pick.visibility)

        pick.performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://picked.audio/greeting.wav")))
        waitFor("the play step") { activity.findViewById<View>(R.id.nextButton).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.nextButton).performClick()

        waitFor("the greeting uploaded") { activity.isFinishing }
        val url = account.api("GET", "/api/account/greeting").getJSONObject("greeting").getString("url")
        assertTrue(url, url.startsWith("file:") && url.contains(account.accountId))
        assertArrayEquals(wav, File(Uri.parse(url).path!!).readBytes())
    }
}
