/*
 * Declares a snackbar with an optional action that returns an Int.
 */
package com.belronia.android.common

import android.view.View

interface SnackUseCase {
    fun showSnack(
        message: String,
        actionText: String? = null,
        listener: View.OnClickListener? = null
    ): Int
}
