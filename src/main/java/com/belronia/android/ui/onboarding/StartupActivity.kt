/*
 * Hosts the onboarding start screen. On creation it shows its layout, gets a StartupController
 * tied to its lifecycle, and checks the launching intent for an invite. It passes activity results
 * on to that controller.
 */
package com.belronia.android.ui.onboarding

import android.content.Intent
import android.os.Bundle
import com.belronia.android.R
import com.belronia.android.ui.base.BaseActivity

class StartupActivity : BaseActivity() {
    private lateinit var controller: StartupController

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        controller.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_startup)

        controller = controllerFactory.allocStartupController(lifecycle)

        boundComponentRoot.invitationUseCase.checkInvite(intent)
    }
}
