/*
 * Contract for running a call action by list position, loading actions with optional caching, and
 * restoring the default.
 */
package com.belronia.android.call.action

import com.belronia.android.data.CustomCallAction

interface CallActionUseCase {
    fun executeCallAction(pos: Int, callNumber: String?, userpresent: () -> Unit)
    fun getCallActions(cache: Boolean = true, callback: (List<CustomCallAction>) -> Unit)
    fun setDefaultAction()
}
