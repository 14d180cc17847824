package com.belronia.libs.recover.device.dialer

/**
 * Call commands whose result can come back to the launching Activity.
 */
interface BoundCallUseCase : CallUseCase {
    /**
     * @param code use value above 0 to receive the result in [android.app.Activity.onActivityResult]
     */
    fun sendCallCommand(command: String, code: Int)
}
