/*
 * Pairs a status with a list of voicemail items, which is empty when no list is passed.
 */
package com.belronia.android.server.endpoint.data

import com.belronia.android.data.VoicemailItem

class VoicemailResponse(status: Status,
                        val items: List<VoicemailItem> = listOf())
    : StatusResponse(status) {

    /**
     * Shows only the item count, followed by the parent's text. For three items, the text begins
     * VoicemailResponse(items=3.
     */
    override fun toString(): String {
        return "VoicemailResponse(items=${items.size}" +
                ", ${super.toString()})"
    }
}
