/*
 * Hosts the demo call screen. onCreate sets a frame layout, builds the view from the view factory
 * and a controller bound to this activity's lifecycle, then adds the view's root into the frame.
 * Activity results and the toolbar home button are handed to that controller.
 */
package com.belronia.android.ui.onboarding.how.enhanced

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import com.belronia.android.R
import com.belronia.android.ui.base.BaseActivity

class DemoCallActivity : BaseActivity() {

    private lateinit var controller: DemoCallController

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // controller is lateinit and is assigned in onCreate, which Android runs before it
        // delivers any activity result.
        controller.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_frame)

        val contentFrame = findViewById<FrameLayout>(R.id.content)

        val browseViewMvc = viewMvcFactory.allocDemoViewMvc(contentFrame)

        // Passing lifecycle lets the controller register, unregister and initialise itself on
        // lifecycle events instead of through direct calls from here.
        controller = controllerFactory.allocDemoController(lifecycle, browseViewMvc)

        contentFrame.addView(browseViewMvc.rootView)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                controller.onHome()
                // Reports the home press as handled, so no further processing of it happens here.
                true
            }
            else -> return false
        }
    }

    companion object {
        /**
         * Only starts the screen. Nothing is returned and no extras are passed.
         */
        fun newInstance(context: Activity) {
            context.startActivity(Intent(context, DemoCallActivity::class.java))
        }
    }
}
