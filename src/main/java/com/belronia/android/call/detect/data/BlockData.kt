/*
 * Holds one phone number as a plain string, with no validation.
 */
package com.belronia.android.call.detect.data

data class BlockData(
        val number: String
)
