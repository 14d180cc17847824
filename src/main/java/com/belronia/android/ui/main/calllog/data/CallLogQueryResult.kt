/*
 * Carries a DiffUtil result over item ids together with a flag telling whether those ids changed.
 */
package com.belronia.android.ui.main.calllog.data

import androidx.recyclerview.widget.DiffUtil

data class CallLogQueryResult(
    private val changes: DiffUtil.DiffResult,
    /**
     * Whether the list of item ids differs in size or content
     */
    val wasModified: Boolean
) {
    companion object {
        /**
         * Compares position by position: [1,2,3] against [1,3,2] returns true at index 1.
         */
        fun computeWasModified(oldList: List<Long>, newList: List<Long>): Boolean {
            if (oldList.size != newList.size) {
                return true
            }
            for (i in oldList.indices) {
                if (oldList[i] != newList[i]) {
                    return true
                }
            }
            return false
        }
    }
}
