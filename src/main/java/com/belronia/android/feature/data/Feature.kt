/*
 * Pairs each app feature with its stored key and the tier that gates it: four are free, five need
 * Lite and six need Premium.
 */
package com.belronia.android.feature.data

/**
 * Each feature is identified by its Firestore text and the subscription level it requires.
 */
enum class Feature(val firestoreText: String, val availability: Availability) {
    /**
     * The key differs from the constant name, so match on firestoreText, not name.
     */
    AD_FREE("noAds", Availability.REQUIRES_SUBSCRIPTION_LITE),

    SCREENER("screener", Availability.REQUIRES_SUBSCRIPTION_LITE),

    HOLD("hold", Availability.REQUIRES_SUBSCRIPTION_LITE),

    VOICEMAIL_TRANSCRIPTION("voicemailTranscription", Availability.REQUIRES_SUBSCRIPTION_PREMIUM),
    /**
     * The key is autoBlockRoboCalls, which is not derived from the constant name.
     */
    BLOCK_SPAM_CALLS("autoBlockRoboCalls", Availability.REQUIRES_SUBSCRIPTION_PREMIUM),

    SMART_REPLIES("smartReplies", Availability.REQUIRES_SUBSCRIPTION_LITE),
    REPLY_BY_AUDIO("replyByAudio", Availability.REQUIRES_SUBSCRIPTION_LITE),
    SCREENER_CUSTOM_VOICE_REPLIES("screenerCustomVoiceReplies", Availability.REQUIRES_SUBSCRIPTION_PREMIUM),
    CUSTOM_INCOMING_CALL_BUTTONS("customIncomingCallButtons", Availability.REQUIRES_SUBSCRIPTION_PREMIUM),

    /**
     * FREE entries need no subscription tier at all.
     */
    MESSAGE_BUBBLE("messageBubble", Availability.FREE),
    AUDIO_STREAM("audioStream", Availability.FREE),

    AUTO_PILOT("autoPilot", Availability.REQUIRES_SUBSCRIPTION_PREMIUM),

    RECORD_CALLS("recordCalls", Availability.REQUIRES_SUBSCRIPTION_PREMIUM),

    VIDEO("video", Availability.FREE),

    AUDIO_HD_QUALITY("audioHdQuality", Availability.FREE),
}
