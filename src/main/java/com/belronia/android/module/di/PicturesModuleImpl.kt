/*
 * Finds the pictures component by reflection and hands out its use case, or a stub while the
 * component can't be found. A successful lookup is cached in a field, and a failed one is retried
 * on the next call.
 */
package com.belronia.android.module.di

import android.content.Context
import com.belronia.android.common.picture.LoadedPicturesUseCase
import com.belronia.android.common.picture.LoadedPicturesUseCaseStub
import com.belronia.android.di.Ref
import timber.log.Timber
import kotlin.reflect.full.primaryConstructor

class PicturesModuleImpl(private val context: Context) : PicturesModule {

    /**
     * Set only after a successful lookup, so a missing component is looked up again next time.
     */
    private var component: PicturesComponent? = null
    /**
     * One stub per instance, returned whenever the component is unavailable.
     */
    private val stub = LoadedPicturesUseCaseStub()

    // The component lives in an on-demand feature module, so it is looked up by reflection.
    private fun root(): PicturesComponent? {

        component?.let { return it }

        try {
            val c = Class.forName("com.belronia.android.ondemand.pictures.di.PicturesComponentRoot")
            // A class without a primary constructor, or whose instance isn't a PicturesComponent,
            // yields null here and counts as not found.
            val root = c.kotlin.primaryConstructor?.call(context) as? PicturesComponent
            if (root != null) {
                component = root
                return root
            }
        } catch (e: ClassNotFoundException) {
            Timber.d(e)
        }

        return null
    }

    /**
     * Each read builds a new Ref whose lambda calls root() when it runs, so it gives the real use
     * case once the component loads and the stub until then.
     */
    override val loadedPicturesUseCase: Ref<LoadedPicturesUseCase>
        get() = Ref {
            root()?.loadedPicturesUseCase ?: stub
        }

}
