package com.belronia.android.server.endpoint.data

/**
 * Base class for all backend responses.
 *
 * The status field indicates the overall result of an operation.
 * It also offers a helper to check if the operation was successful.
 */
open class StatusResponse(
    val status: Status
) {
    /**
     * True only when status is the OK object; every other status, including ERROR, counts as
     * failure.
     */
    @JvmName("isOkCall")
    fun isOk(): Boolean {
        return status.isOk()
    }

    // Callers read it both as isOk() and as the property isOk; Java sees the property as isOk().
    val isOk: Boolean
        get() = status.isOk()

    override fun toString(): String {
        return "StatusResponse(status=$status)"
    }
}
