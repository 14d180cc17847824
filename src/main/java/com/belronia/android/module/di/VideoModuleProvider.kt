package com.belronia.android.module.di

import android.content.Context
import kotlin.reflect.full.primaryConstructor

/**
 * Builds a new root on every call, and callers do the caching.
 */
object VideoModuleProvider {

    // The component lives in an on-demand feature module, so it is looked up by reflection.
    @JvmStatic
    fun root(context: Context): VideoComponent? {
        try {
            val c = Class.forName("com.belronia.android.ondemand.video.di.VideoComponentRoot")
            // The root needs a primary constructor taking a Context. A missing class yields null
            // without logging.
            val root = c.kotlin.primaryConstructor?.call(context) as? VideoComponent
            if (root != null) {
                return root
            }
        } catch (e: ClassNotFoundException) {
        }

        return null
    }

}
