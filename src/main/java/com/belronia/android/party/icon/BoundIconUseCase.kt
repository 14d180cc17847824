package com.belronia.android.party.icon

/**
 * Wrapper around IconUseCase with ability to open the dialog UI.
 */
interface BoundIconUseCase : IconUseCase {

    /**
     * Shows the icon picker; the selection comes back through IconDialog.Callback.
     */
    fun showDialog()
}
