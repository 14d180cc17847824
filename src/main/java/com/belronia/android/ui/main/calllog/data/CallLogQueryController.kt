/*
 * Declares what a call-log query source offers, and the AcquireListener callback pair through
 * which queryCallLog hands back VoiceItem lists with an optional CallLogQueryResult.
 */
package com.belronia.android.ui.main.calllog.data

import com.belronia.android.data.VoiceItem

interface CallLogQueryController {
  fun queryAllLogs()
  fun queryCallLog(acquireListener: AcquireListener)
  fun deleteAllCallsAndVoicemailsInMemory()
  val hasMoreCalls: Boolean
  val versionUpToDate: Boolean
  var numberBlocksDesired: Int

   interface AcquireListener {
    fun onAcquireComplete(
        items: List<VoiceItem>,
        queryResult: CallLogQueryResult?,
    )

    fun onAcquireUpdate(
        items: List<VoiceItem>,
        queryResult: CallLogQueryResult?,
    )
  }
}
