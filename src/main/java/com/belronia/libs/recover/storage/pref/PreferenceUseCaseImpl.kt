/*
 * Backs PreferenceUseCase with the app's default SharedPreferences, obtained lazily on first
 * access. Every method except exists synchronizes on this instance, so reads, writes and the
 * read-modify-write increment do not interleave within this object. Writes use apply, which
 * updates memory immediately and persists to disk asynchronously. reset removes the keys passed in
 * as resetStrings in one edit.
 */
package com.belronia.libs.recover.storage.pref

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

class PreferenceUseCaseImpl(
    private val context: Context,
    private val resetStrings: List<String>
) : PreferenceUseCase {

    private val sharedPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    override fun deleteSharedPreference(key: String) {
        synchronized(this) {
            with(sharedPreferences.edit()) {
                remove(key)
                apply()
            }
        }
    }

    override fun deleteSharedPreferences(vararg keys: String) {
        synchronized(this) {
            with(sharedPreferences.edit()) {
                keys.forEach { key ->
                    remove(key)
                }
                apply()
            }
        }
    }

    /**
     * Unlike the other members, this read is not synchronized.
     */
    override fun exists(key: String): Boolean {
        return sharedPreferences.contains(key)
    }

    override fun getBooleanSharedPreference(key: String, defaultValue: Boolean): Boolean {
        synchronized(this) {
            return sharedPreferences.getBoolean(key, defaultValue)
        }
    }

    override fun getLongSharedPreference(key: String, defaultValue: Long): Long {
        synchronized(this) {
            return sharedPreferences.getLong(key, defaultValue)
        }
    }

    override fun getSharedPreference(key: String): String? {
        synchronized(this) {
            return sharedPreferences.getString(key, null)
        }
    }

    override fun incLongSharedPreference(key: String) {
        synchronized(this) {
            // Holding the lock across the read and the write keeps concurrent increments from
            // losing updates, and the reentrant monitor lets the nested synchronized calls
            // proceed. A missing key counts from 0, so the first call stores 1.
            setSharedPreference(key, getLongSharedPreference(key) + 1)
        }
    }

    override fun reset() {
        // Resolves to the List overload below, which removes every listed key in a single edit.
        deleteSharedPreferences(resetStrings)
    }

    override fun setSharedPreference(key: String, value: String?) {
        synchronized(this) {
            with(sharedPreferences.edit()) {
                // A null value removes the key, as SharedPreferences.Editor.putString defines.
                putString(key, value)
                apply()
            }
        }
    }

    override fun getSharedPreference(key: String, defaultValue: String?): String? {
        synchronized(this) {
            return sharedPreferences.getString(key, defaultValue)
        }
    }

    override fun setSharedPreference(key: String, value: Long) {
        synchronized(this) {
            with(sharedPreferences.edit()) {
                putLong(key, value)
                apply()
            }
        }
    }

    /**
     * Public only on this class, not on the interface.
     */
    fun deleteSharedPreferences(keys: List<String>) {
        synchronized(this) {
            with(sharedPreferences.edit()) {
                keys.forEach { key ->
                    remove(key)
                }
                apply()
            }
        }
    }

    override fun setSharedPreference(key: String, value: Boolean) {
        synchronized(this) {
            with(sharedPreferences.edit()) {
                putBoolean(key, value)
                apply()
            }
        }
    }
}
