/*
 * Lists the ways a user can sign in, each paired with the integer the server uses for it and a
 * display name.
 */
package com.belronia.android.server.endpoint.data

/**
 * The serverCode values run from 0 to 6 in declaration order, so each one equals its constant's
 * ordinal. Reordering the constants would break that match.
 */
enum class UserLoginType(val serverCode: Int) {
    /**
     * Each constant overrides toString, so string templates show this capitalised word rather than
     * the upper-case constant name.
     */
    UNKNOWN(0) {
        override fun toString(): String {
            return "Unknown"
        }
    },
    FACEBOOK(1) {
        override fun toString(): String {
            return "Facebook"
        }
    },
    TWITTER(2) {
        override fun toString(): String {
            return "Twitter"
        }
    },
    GOOGLE(3) {
        override fun toString(): String {
            return "Google"
        }
    },
    MICROSOFT(4) {
        override fun toString(): String {
            return "Microsoft"
        }
    },
    PIN(5) {
        override fun toString(): String {
            return "Pin"
        }
    },
    FIREBASE(6) {
        override fun toString(): String {
            return "Firebase"
        }
    };
}
