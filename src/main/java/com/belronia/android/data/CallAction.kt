package com.belronia.android.data

import java.io.Serializable

/**
 * Base of the actions a call can be handed to (CustomCallAction). computeAction gives the server
 * operation: "screen", "hold" or "hangup".
 */
open class CallAction: Serializable {

  open var id: String? = null
  var number: String? = null

  open fun computeAction(): String = "hangup"

  companion object {

    @JvmStatic
    fun computeAction(action: CallAction): String = action.computeAction()
  }
}
