/*
 * Base view wrapper that derives both view lookup and context from the root view supplied by the
 * subclass.
 */
package com.belronia.libs.recover.common.observable

import android.content.Context
import android.view.View

abstract class ViewMvcImpl : ViewMvc {
    abstract override val rootView: View

    protected fun <T : View> findViewById(id: Int): T {
        return rootView.findViewById(id)
    }

    protected val context: Context
        get() = rootView.context
}
