/*
 * Callback through which a list of ScreenCallAction items is delivered at once.
 */
package com.belronia.android.storage.data

import com.belronia.android.data.ScreenCallAction

interface ScreenActionsListener {

    fun onScreenActions(screenActions: List<ScreenCallAction>)
}
