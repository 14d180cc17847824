/*
 * Fetches synthesized speech audio for the given text, gender and language from the server client,
 * then plays it on the UI thread; any failure is only logged.
 */
package com.belronia.android.ui.playback

import com.belronia.android.server.endpoint.BelroNiaClient
import timber.log.Timber

internal class PlayTextRunnable(
    private val activity: RecordWizardActivity,
    val text: String?,
    val gender: String,
    val lang: String?
) : Runnable {
    override fun run() {
        try {
            val response = BelroNiaClient.getInstance().getPollyAudio(text, gender, lang)
            activity.runOnUiThread {
                activity.playMp3(response)
            }
        } catch (ex: Exception) {
            Timber.e(ex, "testHangUp")
        }
    }
}
