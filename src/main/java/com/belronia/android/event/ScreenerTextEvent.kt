package com.belronia.android.event

/**
 * Equality covers all six fields, so a partial and a final event with the same text differ.
 */
data class ScreenerTextEvent(
    val id: String,
    val from: String?,
    val lang: String?,
    val text: String?,
    val partial: Boolean,
    val isScreenerReply: Boolean
)
