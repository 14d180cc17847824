/*
 * Callback through which a list of CustomCallAction items is delivered at once.
 */
package com.belronia.android.storage.data

import com.belronia.android.data.CustomCallAction

interface CustomActionsListener {

    fun onCustomActions(customActions: List<CustomCallAction>)
}
