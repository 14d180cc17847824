/*
 * The view contract for the log screen. Listener receives the button clicks and, as a
 * LogAdapter.Listener, supplies the lines shown.
 */
package com.belronia.android.ui.logs

import com.belronia.libs.recover.common.observable.ObservableViewMvc

interface LogViewMvc : ObservableViewMvc<LogViewMvc.Listener> {
    interface Listener : LogAdapter.Listener {
        fun onDoneClicked()

        fun onResetClicked()

        fun onCreateTicketClicked()
    }

    fun notifyDataChanged()

    fun scrollToPosition(position: Int)

    fun setStatus(newStatus: String)
}
