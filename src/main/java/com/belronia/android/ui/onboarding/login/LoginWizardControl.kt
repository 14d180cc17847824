/*
 * Lifecycle contract that LoginWizardActivity drives, receiving its create, destroy, new-intent
 * and saved-state callbacks.
 */
package com.belronia.android.ui.onboarding.login

import android.content.Intent
import android.os.Bundle

interface LoginWizardControl {
    companion object

    fun onCreate(savedInstanceState: Bundle?): Boolean

    fun onDestroy()

    fun onNewIntent(intent: Intent)

    fun onRestoreInstanceState(savedInstanceState: Bundle?)

    fun onSaveInstanceState(outState: Bundle)
}
