/*
 * Key-value preference storage: typed reads with defaults, writes for String, Long and Boolean,
 * single and bulk removal, an increment for Long counters, and a reset of a fixed set of keys.
 */
package com.belronia.libs.recover.storage.pref

interface PreferenceUseCase {
    fun deleteSharedPreference(key: String)
    fun deleteSharedPreferences(vararg keys: String)
    fun exists(key: String): Boolean
    fun getBooleanSharedPreference(key: String, defaultValue: Boolean = false): Boolean
    fun getLongSharedPreference(key: String, defaultValue: Long = 0): Long
    fun getSharedPreference(key: String): String?
    fun getSharedPreference(key: String, defaultValue: String?): String?
    fun incLongSharedPreference(key: String)
    fun reset()
    fun setSharedPreference(key: String, value: Long)
    fun setSharedPreference(key: String, value: String?)
    fun setSharedPreference(key: String, value: Boolean)
}
