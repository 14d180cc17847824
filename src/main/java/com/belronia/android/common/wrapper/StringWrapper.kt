/*
 * Supplies resource strings, optionally formatted with one String, Int or Long argument, plus
 * policy, terms and notice text and a remaining-time label.
 */
package com.belronia.android.common.wrapper

import androidx.annotation.StringRes

interface StringWrapper {

    fun getString(@StringRes resId: Int): String
    fun getString(@StringRes resId: Int, arg: String): String
    fun getString(@StringRes resId: Int, arg: Int): String
    fun getString(@StringRes resId: Int, arg: Long): String

    val privacyPolicy: String

    val termsText: CharSequence

    fun timeLeft(timeLeftMs: Long): String

    val pleaseGoto: CharSequence
}
