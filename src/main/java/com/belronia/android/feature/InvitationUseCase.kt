/*
 * Declares checking an invite from an incoming Intent, and sending one.
 */
package com.belronia.android.feature

import android.content.Intent

interface InvitationUseCase {

    companion object {
        val begin = true
    }

    fun checkInvite(intent: Intent)

    fun sendInvite()
}
