/*
 * Bundles an optional JSON payload, optional error text and optional status.
 */
package com.belronia.android.server.endpoint.data

import org.json.JSONObject

data class JSONResponse(
    val response: JSONObject? = null,
    val error: String? = null,
    private val status: Status? = null
)
