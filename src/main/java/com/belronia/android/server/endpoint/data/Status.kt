/*
 * Defines a closed set of backend result codes, each a singleton object except four variants that
 * carry text or a timeout. toMessage turns every variant into text: singletons give their own
 * name, while the variants with data give their detail. INVALID_CREDENTIALS and RATE_LIMIT fall
 * back to their name when that detail is null. toString wraps this text, and isOk is true only for
 * the OK singleton.
 */
package com.belronia.android.server.endpoint.data

/**
 * Because the class is sealed and toMessage returns its when as a value, that when must cover
 * every subclass; a new variant will not compile until it gets a branch there.
 */
sealed class Status {
    object OK: Status()
    object ACCOUNT_NOT_FOUND: Status()
    object NOT_FOUND: Status()
    object AUTH_FAILED: Status()
    object ALREADY_INVITED: Status()
    object ALREADY_EXISTS: Status()
    object FIREBASE_REGISTRATION_NOT_FOUND: Status()
    data class INVALID_CREDENTIALS(val error: String?): Status()
    object INVALID_VERSION: Status()
    object INVALID_NUMBER: Status()
    object INVALID_APPLICATION: Status()
    object INVALID_SESSION: Status()
    object INVALID_TOKEN: Status()
    object INVALID_STATE: Status()
    object INVALID_ID: Status()
    object INVALID_PARAMETER: Status()
    object INVALID_PURCHASE: Status()
    object NOT_SUPPORTED: Status()
    object PERMISSION_DENIED: Status()
    /**
     * timeout is never read by toMessage, which returns detail or, when detail is null, the plain
     * name RATE_LIMIT.
     */
    data class RATE_LIMIT(val timeout: Long, val detail: String?): Status()
    object RESET: Status()
    object SYSTEM_NOT_READY: Status()
    object SUBSCRIPTION_REQUIRED: Status()
    object TOKEN_EXPIRED: Status()
    object TOKEN_NOT_FOUND: Status()
    object TWILIO_EXCEPTION: Status()
    object TWILIO_NUMBER_NOT_AVAILABLE: Status()
    object TWILIO_NUMBER: Status()
    object UNKNOWN_ERROR: Status()
    /**
     * toMessage returns this message alone, with no name added, so it gives the same text as ERROR
     * holding the same message.
     */
    data class GENERAL_ERROR(val message: String): Status()
    object UNAVAILABLE: Status()
    object VERIFIED_NUMBER_REQUIRED: Status()
    data class ERROR(val message: String): Status()

    fun toMessage(): String {
        return when (this) {
            is OK -> "OK"
            is ACCOUNT_NOT_FOUND -> "ACCOUNT_NOT_FOUND"
            is INVALID_CREDENTIALS -> error ?: "INVALID_CREDENTIALS"
            is INVALID_VERSION -> "INVALID_VERSION"
            is INVALID_NUMBER -> "INVALID_NUMBER"
            is INVALID_ID -> "INVALID_ID"
            is PERMISSION_DENIED -> "PERMISSION_DENIED"
            is RATE_LIMIT -> detail ?: "RATE_LIMIT"
            is RESET -> "RESET"
            is SYSTEM_NOT_READY -> "SYSTEM_NOT_READY"
            is TOKEN_EXPIRED -> "TOKEN_EXPIRED"
            is TOKEN_NOT_FOUND -> "TOKEN_NOT_FOUND"
            is UNKNOWN_ERROR -> "UNKNOWN_ERROR"
            is GENERAL_ERROR -> message
            is FIREBASE_REGISTRATION_NOT_FOUND -> "FIREBASE_REGISTRATION_NOT_FOUND"
            is AUTH_FAILED -> "AUTH_FAILED"
            is ALREADY_INVITED -> "ALREADY_INVITED"
            is ALREADY_EXISTS -> "ALREADY_EXISTS"
            is INVALID_APPLICATION -> "INVALID_APPLICATION"
            is INVALID_SESSION -> "INVALID_SESSION"
            is INVALID_TOKEN -> "INVALID_TOKEN"
            is INVALID_STATE -> "INVALID_STATE"
            is INVALID_PARAMETER -> "INVALID_PARAMETER"
            is INVALID_PURCHASE -> "INVALID_PURCHASE"
            is NOT_SUPPORTED -> "NOT_SUPPORTED"
            is SUBSCRIPTION_REQUIRED -> "SUBSCRIPTION_REQUIRED"
            is TWILIO_EXCEPTION -> "TWILIO_EXCEPTION"
            is TWILIO_NUMBER_NOT_AVAILABLE -> "TWILIO_NUMBER_NOT_AVAILABLE"
            is TWILIO_NUMBER -> "TWILIO_NUMBER"
            is UNAVAILABLE -> "UNAVAILABLE"
            is VERIFIED_NUMBER_REQUIRED -> "VERIFIED_NUMBER_REQUIRED"
            is NOT_FOUND -> "NOT_FOUND"
            is ERROR -> message
        }
    }

    /**
     * Only the OK object is equal to OK here, so every other variant, including those carrying
     * data, gives false.
     */
    fun isOk(): Boolean {
        return this == OK
    }

    /**
     * For an object variant such as TOKEN_EXPIRED this gives Status(TOKEN_EXPIRED).
     */
    override fun toString(): String {
        return "Status(${toMessage()})"
    }
}
