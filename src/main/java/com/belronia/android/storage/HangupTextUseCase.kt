/*
 * Defines how hangup messages are requested by mode, optionally with a name and gender, and how
 * mode strings map back to modes.
 */
package com.belronia.android.storage

interface HangupTextUseCase {
    fun getHangupText(mode: HangupMode?): String?
    fun getHangupText(mode: HangupMode?, username: String?, gender: String?): String?

    enum class HangupMode(val text: String) {
        CALL_BACK("call_back"),
        TEXT_ME("text_me"),
        MEETING("meeting"),
        WORKING("working"),
        EXERCISE("exercise"),
        EATING("eating"),
        DECLINE("decline"),
        BLOCK("block");

        companion object {
            /**
             * Exact, case-sensitive match on text: "meeting" gives MEETING, but "Meeting" or an
             * unknown string gives null.
             */
            fun from(mode: String): HangupMode? {
                return HangupMode.values().find { it.text == mode }
            }
        }
    }
}
