/*
 * Supplies the loaded-pictures use case from the pictures module's component.
 */
package com.belronia.android.module.di

import com.belronia.android.common.picture.LoadedPicturesUseCase

interface PicturesComponent {
    val loadedPicturesUseCase: LoadedPicturesUseCase
}
