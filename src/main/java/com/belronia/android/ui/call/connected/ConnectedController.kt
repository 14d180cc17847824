/*
 * Defines the contract the screen drives with parsed launch parameters: init once at creation,
 * then reinit for each later launch.
 */
package com.belronia.android.ui.call.connected

interface ConnectedController {
    fun init(params: Params)
    fun reinit(params: Params)

    data class Params(
            val callId: String?,
            val from: String?,
            val op: Operation?
    )

    enum class Operation(val text: String) {
        OP_HANGUP("hangup"),
        OP_ANSWER("answer");

        companion object {
            /**
             * Matches on exact text, so null, "Hangup" or any unknown string gives null.
             */
            fun from(s: String?): Operation? {
                if (s != null)
                    for (op in values())
                        if (op.text == s)
                            return op
                return null
            }
        }
    }
}
