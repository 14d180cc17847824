/*
 * Digit key whose text comes from number, so 7 gives "7".
 */
package com.belronia.android.ui.call.connected.dialpad

data class NUMBER(
    val number: Int
) : DialpadButton() {
    /**
     * No range check is made, so a value such as 12 would give "12".
     */
    override val text: String
        get() = number.toString()
}
