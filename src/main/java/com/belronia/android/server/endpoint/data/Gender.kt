/*
 * Maps a gender string to an enum value by its first letter, and null to UNSET.
 */
package com.belronia.android.server.endpoint.data

enum class Gender(val letter: String?) {
    MALE("M"),
    FEMALE("F"),
    OTHER(""),
    UNSET(null);

    companion object {

        fun from(s: String?): Gender {
            return if (s == null) {
                UNSET
            } else {
                // Matching is case-sensitive: "Male" gives MALE, but "m" gives OTHER.
                when {
                    s.startsWith("M") -> MALE
                    s.startsWith("F") -> FEMALE
                    else -> OTHER
                }
            }
        }
    }
}
