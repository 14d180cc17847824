/*
 * Declares a paywall controller that can be observed and takes activity results, back presses and
 * intent extras from its host.
 */
package com.belronia.android.ui.paywall

import android.content.Intent
import com.belronia.libs.recover.common.observable.BaseObservable

interface PaywallController : BaseObservable<Any> {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun onBackPressed()
    fun parseExtras(intent: Intent)
}
