/*
 * Root of the closed set of dialpad key types, each exposing its display text.
 */
package com.belronia.android.ui.call.connected.dialpad

sealed class DialpadButton {
    abstract val text: String
}
