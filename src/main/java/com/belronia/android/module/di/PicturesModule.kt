/*
 * Gives callers the loaded-pictures use case, wrapped in a Ref.
 */
package com.belronia.android.module.di

import com.belronia.android.common.picture.LoadedPicturesUseCase
import com.belronia.android.di.Ref

interface PicturesModule {
    val loadedPicturesUseCase: Ref<LoadedPicturesUseCase>
}
