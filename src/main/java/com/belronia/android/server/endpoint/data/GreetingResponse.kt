/*
 * Wraps a status with optional greeting text, URL and language, each null by default.
 */
package com.belronia.android.server.endpoint.data

class GreetingResponse(status: Status,
                       val text: String? = null,
                       val url: String? = null,
                       val language: String? = null) : StatusResponse(status) {

    /**
     * Appends the parent's text after the greeting fields.
     */
    override fun toString(): String {
        return "GreetingResponse(text=$text, " +
                "url=$url, " +
                "language=$language," +
                super.toString() +
                ")"
    }
}
