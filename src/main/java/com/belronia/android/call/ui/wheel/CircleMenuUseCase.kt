/*
 * Contract for filling a CircleMenuView with call actions and telling registered listeners which
 * CustomCallAction the user selected.
 */
package com.belronia.android.call.ui.wheel

import com.belronia.android.call.ui.ramotion.CircleMenuView
import com.belronia.android.data.CustomCallAction
import com.belronia.libs.recover.common.observable.BaseObservable

interface CircleMenuUseCase : BaseObservable<CircleMenuUseCase.Listener> {

    fun post(binding: CircleMenuView, playAudio: Boolean)

    interface Listener {
        fun onSelected(callAction: CustomCallAction)
    }

}
