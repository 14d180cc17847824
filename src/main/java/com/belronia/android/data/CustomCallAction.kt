/*
 * Describes a user-defined call action. operation decides the action string sent by computeAction,
 * and mode exposes that same operation as the server's integer value. Reads and writes of mode go
 * through the Operation enum, so unknown numbers become a null operation.
 */
package com.belronia.android.data

class CustomCallAction: CallAction() {

  override var id: String? = null
  var operation: Operation? = null

  var text: String? = null
  var title: String? = null
  var url: String? = null
  var language: String? = null
  var iconId: Int = 0
  var pos: Int = 0
  var type: String? = null

  override fun computeAction(): String {
    // VOICEMAIL_HANGUP, HANGUP and a null operation all give "hangup".
    when (operation) {
      Operation.SCREENER -> return "screen"
      Operation.HOLD -> return "hold"
      else -> return "hangup"
    }
  }

  /**
   * Setting 1 stores HOLD and reads back 1. Setting 7 matches no Operation, so operation becomes
   * null and mode reads back null.
   */
  var mode: Int?
    get() = operation?.value
    set(value) { operation = value?.let { Operation.from(it) } }

  override fun toString(): String {
    return "CustomCallAction(operation=$operation, id=$id, text=$text, title=$title, url=$url, language=$language, iconId=$iconId, pos=$pos, type=$type)"
  }

  /**
   * Mapping for the 'operation" values of the server
   */
  enum class Operation(val value: Int) {
    SCREENER(0), HOLD(1), VOICEMAIL_HANGUP(2), HANGUP(3);

    companion object {
      fun from(pos: Int): Operation? {
        for (c in values()) {
          if (c.value == pos) {
            return c
          }
        }
        return null
      }
    }

  }
}
