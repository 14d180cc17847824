/*
 * Declares the server-side call log source: paged or ranged fetches of calls and voicemails, and
 * deletes that return whether the server accepted them.
 */
package com.belronia.android.ui.main.calllog.data.access

import com.belronia.android.data.CallLogItem
import com.belronia.android.data.VoicemailItem

interface CallLogServerAccess {

    fun queryCallsFromServerBefore(date: Long, limit: Int): List<CallLogItem>
    fun queryCallsFromServerBetween(from: Long, to: Long): List<CallLogItem>
    fun queryVoicemailsFromServerBefore(date: Long, limit: Int): List<VoicemailItem>
    fun queryVoicemailsFromServerBetween(from: Long, to: Long): List<VoicemailItem>
    fun deleteCall(item: CallLogItem): Boolean
    fun deleteCall(item: VoicemailItem): Boolean
}
