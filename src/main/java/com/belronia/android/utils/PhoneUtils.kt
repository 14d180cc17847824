/*
 * Reduces phone numbers to digits with an optional leading plus, and compares two numbers ignoring
 * leading plus and one characters.
 */
package com.belronia.android.utils

import com.google.i18n.phonenumbers.PhoneNumberUtil

object PhoneUtils {
    val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

    fun trim(number: String?): String {
        return number?.replace("(?<!^)\\+|[^\\d+]+".toRegex(), "") ?: ""
    }

    fun match(phoneNumber1: String?, phoneNumber2: String): Boolean {
        if (phoneNumber1 == null) {
            return false
        }
        // So '+15551234' and '5551234' match.
        return phoneNumber1.trimStart('+','1') == phoneNumber2.trimStart('+','1')
    }
}
