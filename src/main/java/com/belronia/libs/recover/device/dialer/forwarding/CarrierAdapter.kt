/*
 * Backs a spinner of carriers, showing each carrier's `displayName` after passing it through
 * `mapName`. It keeps its own `items` list alongside `ArrayAdapter`'s storage: `add`, `addAll` and
 * `clear` update both. `getCount`, `getItem` and `getView` read only `items`.
 */
package com.belronia.libs.recover.device.dialer.forwarding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.belronia.libs.recover.R

class CarrierAdapter(
        context: Context,
        private val mapName: (String) -> String
) : ArrayAdapter<Carrier>(context, R.layout.carrier_spinner_item) {
    private val layoutInflater = LayoutInflater.from(context)
    private val items = mutableListOf<Carrier>()

    override fun add(item: Carrier?) {
        // A null item is kept out of `items` but still passed to the superclass.
        item?.let { items.add(it) }
        super.add(item)
    }

    fun addAll(list: List<Carrier>) {
        items.addAll(list)
        super.addAll(list)
    }

    override fun clear() {
        items.clear()
        super.clear()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycles `convertView` when given, so `setItem` must reset every field it shows.
        val view = convertView ?: layoutInflater.inflate(R.layout.carrier_spinner_item, parent, false)
        setItem(view, getItem(position))

        return view
    }

    private fun setItem(view: View, item: Carrier) {
        val spinnerItem = view.findViewById<TextView>(R.id.carrierItem)

        // If the layout has no `carrierItem` view, the row is returned unchanged.
        spinnerItem?.let {
            // `setPadding` takes pixels, so the 15 is not scaled for screen density.
            it.setPadding(15, 0,0,0)
            it.setTextColor(context.getColor(R.color.colorAccent))
            it.text = mapName(item.displayName)
        }
    }
}
