/*
 * Lets subclasses inflate with the parent's context, falling back to the stored inflater when
 * parent is null.
 */
package com.belronia.android.di

import android.view.LayoutInflater
import android.view.ViewGroup

open class CommonFactory(
        private val inflater: LayoutInflater
) {
    protected fun getInflater(parent: ViewGroup?): LayoutInflater =
            parent?.run {
                LayoutInflater.from(context)
            } ?: inflater
}
