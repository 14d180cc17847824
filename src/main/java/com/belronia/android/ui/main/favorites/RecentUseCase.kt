/*
 * Contract for loading favorite numbers and detecting a change of favorites mode.
 */
package com.belronia.android.ui.main.favorites

interface RecentUseCase {
    fun isChanged(): Boolean

    fun queryRecents(): List<String>
}
