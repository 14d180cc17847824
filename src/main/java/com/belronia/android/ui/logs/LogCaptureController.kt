/*
 * Lets the activity ask the log screen to create a ticket.
 */
package com.belronia.android.ui.logs

interface LogCaptureController {
    fun createTicket()
}
