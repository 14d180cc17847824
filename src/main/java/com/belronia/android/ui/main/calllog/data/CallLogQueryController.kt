package com.belronia.android.ui.main.calllog.data

import com.belronia.android.data.VoiceItem

interface CallLogQueryController {
  fun queryAllLogs()
  fun queryCallLog(acquireListener: AcquireListener)
  fun deleteAllCallsAndVoicemailsInMemory()
  fun getHasMoreCalls(): Boolean
  fun getVersionUpToDate(): Boolean
  fun getNumberBlocksDesired(): Int
  fun setNumberBlocksDesired(value: Int)

   /**
    * Both callbacks deliver the items together with the CallLogQueryResult of the same query.
    */
   interface AcquireListener {
    fun onAcquireComplete(
        items: List<VoiceItem>,
        queryResult: CallLogQueryResult,
    )

    fun onAcquireUpdate(
        items: List<VoiceItem>,
        queryResult: CallLogQueryResult,
    )
  }
}
