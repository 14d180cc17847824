package com.belronia.libs.recover.device.dialer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import com.belronia.libs.recover.party.events.EventsUseCase

import java.util.Locale
import java.util.stream.Stream

open class CallUseCaseImpl(private val context: Context, private val events: EventsUseCase) : CallUseCase {

    /**
     * Picks the system activity that handles [Intent.ACTION_CALL], skipping this app and VoIP/messenger apps.
     */
    private fun getSystemDialerIntent(): Intent {
        val pm = context.packageManager
        val dialerIntent = Intent(Intent.ACTION_CALL)
        // The number only makes the intent match call handlers; it is never dialed.
        dialerIntent.data = Uri.parse("tel:+11234567890")
        // MATCH_SYSTEM_ONLY limits candidates to system-installed apps.
        val dialerList = pm.queryIntentActivities(dialerIntent, PackageManager.MATCH_SYSTEM_ONLY)
        var dialer: String? = null
        var anddialer: String? = null
        for (info in dialerList) {
            val name = info.activityInfo.packageName
            val lowerName = name.lowercase(Locale.getDefault())
            // Never picks this app as the dialer.
            if (lowerName == context.packageName) continue
            // The first non-self candidate is kept as a fallback if every candidate is filtered
            // out below.
            if (dialer == null) {
                dialer = lowerName
                anddialer = info.activityInfo.name
            }
            // Substring match: any package name containing one of these words is skipped.
            if (Stream.of("skype", "telegram", "tencent", "imoim", "line", "magicjack", "mizu", "zoiper",
                            "securesms", "hangout", "lync", "duo", "wetalk", "nimbuzz", "messenger",
                            "facebook", "viber", "whatsapp", "facebook")
                            .anyMatch { e: String? -> lowerName.contains(e!!) }
            ) continue
            // Each acceptable candidate overwrites the previous one, so the last one wins unless
            // telecom stops the loop.
            dialer = info.activityInfo.packageName.lowercase(Locale.getDefault())
            anddialer = info.activityInfo.name
            // prefer the platform telecom package
            if ("com.android.server.telecom"
                            .equals(dialer, ignoreCase = true)
            ) break
        }
        events.logEvent("system_dialer", "package", dialer, "activity", anddialer)
        val outIntent = Intent()
        // With no candidate the intent has no component, so the system resolves the handler.
        if (!dialer.isNullOrEmpty() && !anddialer.isNullOrEmpty()) {
            outIntent.setClassName(dialer, anddialer)
        }
        return outIntent
    }

    override fun callNumber(address: String) = sendCallCommand(address, null, 0)

    override fun sendCallCommand(command: String) = sendCallCommand(command, "#", 0)

    internal fun sendCallCommand(command: String, ext: String?, code: Int): Boolean {
        var success = false
        try {
            val callDial: Intent? = getSystemDialerIntent()
            if (callDial != null) {
                callDial.action = Intent.ACTION_CALL
                callDial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // fromParts encodes the command, so characters like "*" and "#" stay part of the
                // number; ext becomes the fragment.
                callDial.data = Uri.fromParts("tel", command, ext)
                // A result is delivered only for an Activity context and a positive code.
                if (context is Activity && code > 0)
                    context.startActivityForResult(callDial, code)
                else
                    context.startActivity(callDial)
                success = true
            }
        } catch (e: SecurityException) {
            events.logError("sendCallCommand", e)
        }

        return success
    }
}
