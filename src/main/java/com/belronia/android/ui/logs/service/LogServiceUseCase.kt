/*
 * A two-call contract to begin and end log collection.
 */
package com.belronia.android.ui.logs.service

interface LogServiceUseCase {
    fun start()
    fun stop()
}
