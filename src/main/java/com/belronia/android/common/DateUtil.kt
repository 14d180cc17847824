/*
 * Formats positive epoch millis as a medium date and time followed by the raw value in angle
 * brackets; null or non-positive returns UNSET.
 */
package com.belronia.android.common

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

object DateUtil {

    fun getDateString(millis: Long?): String {
        return if (millis != null && millis > 0)
            SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                .format(Date(millis)) + "<${millis.toString()}>"
        else
            "UNSET"
    }

}
