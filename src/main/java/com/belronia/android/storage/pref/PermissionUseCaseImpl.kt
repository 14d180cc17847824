/*
 * Answers permission queries by comparing ContextCompat.checkSelfPermission for the held context
 * against PERMISSION_GRANTED; the write-call-log check is a shortcut over the same test.
 */
package com.belronia.android.storage.pref

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

class PermissionUseCaseImpl(private val context: Context) : PermissionUseCase {

    override fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun getHasWriteCallLogPermission() = hasPermission(Manifest.permission.WRITE_CALL_LOG)
}
