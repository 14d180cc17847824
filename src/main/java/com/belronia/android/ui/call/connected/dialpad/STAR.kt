/*
 * Dialpad key for star, with its label defaulting to "*".
 */
package com.belronia.android.ui.call.connected.dialpad

data class STAR(
    override val text: String = "*"
) : DialpadButton()
