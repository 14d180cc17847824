package com.belronia.android.server.endpoint.data

/**
 * Exception for being thrown if the backend responds with some error.
 */
class StatusThrowable(status: Status) : Throwable(status.toMessage())
