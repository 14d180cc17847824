/*
 * Builds the display labels for call-log rows from a conversation item's name and address. getName
 * picks one of three labels: the fixed server string for the test number, the formatted number
 * when the name is null or empty, or otherwise the capitalized name. getPrettyNumber falls back to
 * the unknown string when the address is null or cannot be formatted. configureItems writes that
 * label into the contact view and decides whether the optional number view is shown.
 */
package com.belronia.android.ui.main.calllog.name

import android.content.Context
import android.view.View
import android.widget.TextView
import com.belronia.android.R
import com.belronia.android.common.GlobalUseCase
import com.belronia.android.data.ConversationItem
import com.belronia.android.utils.Utils

class CallLogNameUseCaseImpl constructor(private val context: Context, private val globalUseCase: GlobalUseCase) : CallLogNameUseCase {
    private fun isOurServer(item: ConversationItem): Boolean {
        return globalUseCase.isOurTestNumber(item.address)
    }

    override fun configureItems(item: ConversationItem, textContact: TextView, textNumber: TextView?) {
        val label = getName(item)
        if (Utils.isValidPhoneNumber(context, label)) {
            textContact.text = Utils.getPrettyNumber2(context, label)
        } else {
            textContact.text = label
        }

        if (textNumber != null) {
            // When the label is itself a phone number, the number view would only repeat it, so it
            // is hidden.
            if (Utils.isValidPhoneNumber(context, label)) {
                textNumber.visibility = View.GONE
            } else {
                textNumber.text = getPrettyNumber(item)
                textNumber.visibility = View.VISIBLE
            }
        }
    }

    override fun getName(item: ConversationItem): String {
        return when {
            isOurServer(item) -> context.getString(R.string.call_our_server)
            item.name.isNullOrEmpty() -> getPrettyNumber(item)
            else -> Utils.capitalize(item.name)
        }
    }

    override fun getPrettyNumber(item: ConversationItem): String {
        if (item.address != null) {
            val number = Utils.getPrettyNumber2(context, item.address)
            if (number != null) {
                return number
            }
        }
        return context.getString(R.string.unknown)
    }
}
