package com.belronia.android.storage.pref

object Preferences {
    private val resetStringsLocal: List<String>
        get() = listOf(
                "account_token",
                "account_id",
                "account_type",
                "account_name",
                "new_voicemail",
                "user_full_name",
                "login_time",
                "missed_calls_count",
                "subscription",
                "subscription_lite",
                "current_call_forwarding_number",
                "use_transcription_field",
                "shortcuts_version",
                "roaming_detected",
                "has_pin",
                "ringtone",
                "call_log_needs_update",
                "voicemails_needs_update",
                "audio_focus",
                "name",
                "dont_ask_config",
                "welcome_screen2",
                "personalization_completed2",
                "auto_login"
                )
    
    val resetStrings: List<String>
        get() {
            val result = mutableListOf<String>()
            result.addAll(com.belronia.libs.recover.storage.pref.Preferences.resetStrings)
            result.addAll(resetStringsLocal)
            return result
        }
}
