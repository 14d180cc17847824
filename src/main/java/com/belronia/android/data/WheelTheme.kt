/*
 * Holds the colors, id and name of a theme. white builds a new instance on each access with only
 * the text and image colors set to white.
 */
package com.belronia.android.data

class WheelTheme {

  var buttonColor: String? = null
  var textColor: String? = null
  var imageColor: String? = null
  var id: String? = null
  var name: String? = null

  companion object {

    val white: WheelTheme
      get() {
        val theme = WheelTheme()
        theme.textColor = "#ffffff"
        theme.imageColor = "#ffffff"
        return theme
      }
  }

}
