/*
 * Declares how optional modules are turned on and off and reported to observers. Each Module's
 * string resource text doubles as the module name that the installer and the installed-module list
 * use.
 */
package com.belronia.android.module

import android.content.Context
import androidx.annotation.StringRes
import com.belronia.android.R
import com.belronia.libs.recover.common.observable.BaseObservable

interface ModuleUseCase : BaseObservable<ModuleUseCase.Listener> {

    enum class Module(@StringRes private val res: Int) {
        PICTURES(R.string.module_pictures),
        VIDEO_CALLS(R.string.module_video_calls);

        fun toString(context: Context) = context.getString(res)

    }

    interface Listener {
        /**
         * Carries the module's actual state after an enable request, so listeners can see false
         * even after asking to enable.
         */
        fun onModuleEnableComplete(module: Module, enabled: Boolean)
        fun onModuleDisabled(module: Module)
    }

    fun isEnabled(module: Module): Boolean
    fun enable(module: Module, enabled: Boolean)

}
