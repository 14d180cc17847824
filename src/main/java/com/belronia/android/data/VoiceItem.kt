package com.belronia.android.data

/**
 * A conversation entry that carries a recording and a duration and can be sorted.
 */
interface VoiceItem : ConversationItem, Comparable<VoiceItem> {

    val belroNiaId: String?
    val duration: Int
    val recording: String?
}
