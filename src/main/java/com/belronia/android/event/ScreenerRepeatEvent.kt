/*
 * Carries one nullable from string; equality compares that value alone.
 */
package com.belronia.android.event

data class ScreenerRepeatEvent(val from: String?)
