package com.belronia.android.call.ui.wheel

interface WheelControlUseCase {

    /**
     * Both clear the showing flag, hiding the wheel first if it is marked as shown.
     */
    fun onIdle()
    fun onOffhook()

    /**
     * Show Call Assistant wheel if not already showing.
     *
     * @param incomingPhoneNumber Incoming call number used to display
     * @return True if shown
     */
    fun showBelroNiaWheelIfNotShowing(incomingPhoneNumber: String?): Boolean
    fun wheelHide(number: String?)

}
