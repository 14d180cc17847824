/*
 * Extends ViewMvcFactory, handing it the same inflater and animation use case, and adds a builder
 * for LogViewMvcImpl.
 */
package com.belronia.android.di

import android.view.LayoutInflater
import android.view.ViewGroup

import com.belronia.android.common.anim.AnimationUseCase
import com.belronia.android.ui.logs.LogViewMvc
import com.belronia.android.ui.logs.LogViewMvcImpl

class BoundViewMvcFactory(
        private val inflater: LayoutInflater,
        private val animationUseCase: AnimationUseCase
) : ViewMvcFactory(
        inflater,
        animationUseCase
) {
    /**
     * Always uses the constructor's inflater; parent is passed through and may be null.
     */
    fun allocLogViewMvc(parent: ViewGroup?): LogViewMvc =
            LogViewMvcImpl(inflater, parent)
}
