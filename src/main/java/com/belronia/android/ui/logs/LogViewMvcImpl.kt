/*
 * Inflates the log layout, attaches LogAdapter to the RecyclerView with itself as the adapter's
 * source, and sends each button click to every registered listener. It passes the adapter's
 * questions to the first registered listener only, so the list is empty until one registers.
 */
package com.belronia.android.ui.logs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belronia.android.R
import com.belronia.libs.recover.common.observable.ObservableViewMvcImpl

class LogViewMvcImpl(inflater: LayoutInflater, parent: ViewGroup?) : ObservableViewMvcImpl<LogViewMvc.Listener>(), LogViewMvc,
    LogAdapter.Listener {
    override val rootView: View = inflater.inflate(R.layout.content_log_capture, parent, false)
    private val adapter: LogAdapter = LogAdapter(this)
    private val list: RecyclerView = findViewById(R.id.logCatList)
    private val done: TextView = findViewById(R.id.done)
    private val statusView: TextView = findViewById(R.id.status)
    private val reset: TextView = findViewById(R.id.reset)
    private val createTicketView: Button = findViewById(R.id.create_ticket)

    init {
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        done.setOnClickListener {
            for (listener in listeners) {
                listener.onDoneClicked()
            }
        }
        reset.setOnClickListener {
            for (listener in listeners) {
                listener.onResetClicked()
            }
        }
        createTicketView.setOnClickListener {
            for (listener in listeners) {
                listener.onCreateTicketClicked()
            }
        }
    }

    override fun notifyDataChanged() {
        // Every row is rebound; no range of changed rows is given.
        adapter.notifyDataSetChanged()
    }

    override fun scrollToPosition(position: Int) {
        list.scrollToPosition(position)
    }

    override val count: Int
        get() = if (listeners.isNotEmpty()) {
            listeners.first().count
        } else {
            0
        }

    override fun queryText(position: Int): String {
        // With no listener, an empty string is returned, although count is 0 then, so no row
        // should ask.
        return if (listeners.isNotEmpty()) {
            listeners.first().queryText(position)
        } else {
            ""
        }
    }

    override fun setStatus(newStatus: String) {
        statusView.text = newStatus
    }
}
