/*
 * An RxJava Action whose run does nothing when invoked.
 */
package com.belronia.android.ui.onboarding.setup

import io.reactivex.rxjava3.functions.Action

object SetupOrAssignNumberAction: Action {
    override fun run() {
    }
}
