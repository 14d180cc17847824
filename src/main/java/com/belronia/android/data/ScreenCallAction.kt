/*
 * Holds the display fields of a serializable screen-call action; url can only be set from inside
 * the class.
 */
package com.belronia.android.data

import java.io.Serializable

class ScreenCallAction: Serializable {

  var hangup: Boolean = false

  var text: String? = null
  var title: String? = null

  var pos: Int = 0
  var iconId: Int = 0
  var language: String? = null
  var url: String? = null
    private set
}
