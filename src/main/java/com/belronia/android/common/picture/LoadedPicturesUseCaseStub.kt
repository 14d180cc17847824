/*
 * Reports zero pictures and returns 0 for any index it is asked for.
 */
package com.belronia.android.common.picture

class LoadedPicturesUseCaseStub : LoadedPicturesUseCase
{

    override val count: Int
        get() = 0

    override fun queryPicture(index: Int): Int {
        return 0
    }
}
