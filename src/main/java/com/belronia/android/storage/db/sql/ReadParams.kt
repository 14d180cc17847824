/*
 * Bundles optional filters and a row limit for reading call log items; every field has a default.
 */
package com.belronia.android.storage.db.sql

import com.belronia.android.data.CallLogItem

data class ReadParams 
    (
        val limit: Int = 0, 
        val internalType: CallLogItem.InternalType? = null,
        val callType: Int? = null,
        val checkNoDeviceId: Boolean = false
)
