/*
 * Wraps a Type enum whose single defined value is END.
 */
package com.belronia.android.event

data class PhoneCallEvent(val type: Type) {

    enum class Type {
        END
    }

}
