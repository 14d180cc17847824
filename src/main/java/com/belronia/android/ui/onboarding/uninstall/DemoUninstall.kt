/*
 * Shows the prepare-to-uninstall screen, which is started for a result; tapping done stores
 * demo_uninstall as true and finishes through the screen navigator with RESULT_OK.
 */
package com.belronia.android.ui.onboarding.uninstall

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.belronia.android.R
import com.belronia.android.ui.base.BaseActivity

class DemoUninstall: BaseActivity() {
    private fun onDone() {
        val boundComponentRoot = boundComponentRoot
        boundComponentRoot.preferenceUseCase.setSharedPreference("demo_uninstall", true)
        boundComponentRoot.screenNavigator.finish(
            Activity.RESULT_OK
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.demo_preparetouninstall)

        val doneButton = findViewById<TextView>(R.id.done)
        doneButton.setOnClickListener(View.OnClickListener { onDone() })
    }

    companion object {
        /**
         * Uses startActivityForResult, so the caller's onActivityResult receives RESULT_OK under
         * this requestCode once done is tapped.
         */
        fun newInstance(context: Activity, requestCode: Int) {
            val newIntent = Intent(context, DemoUninstall::class.java)
            context.startActivityForResult(newIntent, requestCode)
        }
    }
}
