/*
 * Contract for collecting call conversation text and asking for short reply suggestions, gated by
 * language and settings.
 */
package com.belronia.android.ui.call.smart

interface SmartReplyUseCase {

    fun isSupportedLanguage(languageTag: String?): Boolean

    fun addCallerText(text: String, from: String)

    fun addAssistantText(text: String)

    fun querySuggestions(listener: (List<String>) -> Unit): Unit

    fun getEnabled(): Boolean

}
