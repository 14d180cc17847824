package com.belronia.android.data

/**
 * An audio file of the assistant, read from the Firestore "audio" collection. type "screen" and
 * "hold" mark the screener and hold-on files; the others are offered by title, sorted by position.
 */
class AssistantAudioFile {

  var type: String? = null
  var url: String? = null
  var title: String? = null
  var text: String? = null
  var position: Int = 0
}
