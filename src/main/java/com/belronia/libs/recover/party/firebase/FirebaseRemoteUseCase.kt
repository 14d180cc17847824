/*
 * Remote config access: subscription, forced fetch, typed reads by key, and an initialization
 * check that reports success as a Boolean.
 */
package com.belronia.libs.recover.party.firebase

interface FirebaseRemoteUseCase {
    fun subscribe()

    fun fetch()

    fun getBoolean(key: String): Boolean

    fun getLong(key: String): Long

    fun getString(key: String): String

    val twilioDebug: Boolean

    fun hasString(key: String): Boolean

    fun ensureInitialized(listener: (Boolean) -> Unit)
}
