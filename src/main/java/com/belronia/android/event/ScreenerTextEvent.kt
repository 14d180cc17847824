/*
 * Groups a screener id, optional number, language and text, plus two flags.
 */
package com.belronia.android.event

data class ScreenerTextEvent(
    val screenerId: String,
    val number: String?,
    val language: String?,
    val screenerText: String?,
    val partial: Boolean,
    val isAssistantReply: Boolean
)
