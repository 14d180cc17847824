package com.belronia.android.push

import android.content.Context
import com.twilio.voice.CallInvite
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Twilio Voice asks its native library (libtwilio_voice_android_so, built for Android devices only,
 * not loadable in the host JVM) whether a push is a call invite. Here the answer comes from the
 * invite's message type, as the SDK's Java side reads it for cancelled invites.
 */
@Implements(CallInvite::class)
class ShadowCallInvite {
    companion object {
        @JvmStatic
        @Implementation
        fun isValid(context: Context, data: Map<String, String>): Boolean = data["twi_message_type"] == "twilio.voice.call"
    }
}
