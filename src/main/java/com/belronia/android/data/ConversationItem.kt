package com.belronia.android.data

import java.io.Serializable

/**
 * Common shape of every conversation entry. type tells the kinds apart.
 */
interface ConversationItem : Serializable {

    val address: String?
    val date: Long
    val id: Long
    val name: String?
    val type: String
}
