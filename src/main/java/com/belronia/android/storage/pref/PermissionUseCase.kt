/*
 * Reports whether runtime permissions are currently granted to the app.
 */
package com.belronia.android.storage.pref

interface PermissionUseCase {
    fun hasPermission(permission: String): Boolean
    fun getHasWriteCallLogPermission(): Boolean
}
