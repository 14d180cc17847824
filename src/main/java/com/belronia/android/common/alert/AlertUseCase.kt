/*
 * Extends the library alert contract with three app dialogs: a code entry prompt, an expired
 * notice and a trial welcome.
 */
package com.belronia.android.common.alert

import androidx.annotation.StringRes

interface AlertUseCase : com.belronia.libs.recover.common.alert.AlertUseCase {
    fun showCodeAlert(yep: ((String) -> Unit))
    fun postExpiredDialog(@StringRes titleRes: Int, msg: String, @StringRes buttonTextRes: Int, listener: () -> Unit)
    fun postWelcomeTrialDialog(trialDays: Int)
}
