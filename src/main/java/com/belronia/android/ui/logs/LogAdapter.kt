/*
 * A RecyclerView adapter that stores no data. Its item count and each row's text are read from a
 * Listener when asked, so whatever backs the Listener decides what the list shows.
 */
package com.belronia.android.ui.logs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belronia.android.R

class LogAdapter(private val listener: Listener) : RecyclerView.Adapter<LogAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return listener.count
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
    ) {
        // Text is fetched when the row is bound, so the Listener must still have that position.
        holder.text.text = listener.queryText(position)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
        inflater.inflate(
            R.layout.content_log_capture_item,
            parent, false,
        ),
    ) {
        val text: TextView = itemView.findViewById<View>(R.id.logLineItem) as TextView
    }

    /**
     * count must match the positions queryText accepts, from 0 to count - 1.
     */
    interface Listener {
        val count: Int

        fun queryText(position: Int): String
    }
}
