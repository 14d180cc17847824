package com.belronia.android.ui.onboarding

import android.os.Bundle
import android.view.View
import android.view.Window
import com.belronia.android.databinding.ActivityTestFailedBinding
import com.belronia.android.party.events.EventData
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.ui.onboarding.setup.SetupActivity

/**
 * The test failed activity
 */
class TestFailedActivity : BaseActivity() {

    private lateinit var binding: ActivityTestFailedBinding

    /**
     * Called for the initialization of the activity
     *
     * @param savedInstanceState    the specified instance state
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // to use ViewBinding
        binding = ActivityTestFailedBinding.inflate(layoutInflater)

        // the visibility update of buttons
        setContentView(binding.root)
        // Example: tests_failed 1 with successful_cf true shows Try again. tests_failed 2, or
        // successful_cf false, shows Troubleshoot.
        componentRoot.preferenceUseCase.let {
            val numFailedTests: Long = it.getLongSharedPreference("tests_failed", 0L)
            val canTroubleshoot: Boolean =
                it.getBooleanSharedPreference("successful_cf", false)

            if (numFailedTests > 1L || !canTroubleshoot) {
                // need troubleshoot
                binding.tryAgainButton.visibility = View.GONE
                binding.troubleshootButton.visibility = View.VISIBLE
            } else {
                // need to retry
                binding.tryAgainButton.visibility = View.VISIBLE
                binding.troubleshootButton.visibility = View.GONE
            }
        }

        events.logEvent(EventData.TEST_FAILED_ACTIVITY)
    }

    /**
     * The onClick listener on the troubleshoot button
     *
     * @param v the clicked view
     */
    fun troubleshoot(v: View) {
        // Takes a View so it fits the signature of a layout onClick handler.
        events.logEvent(EventData.TEST_FAILED_TROUBLESHOOT)

        startActivity(
            SetupActivity.getIntent(this).apply {
                putExtra("reset", true)
                // Unlike tryAgain, this also passes "help" to SetupActivity.
                putExtra("help", true)
            }
        )

        // Finished so that pressing back from setup does not return to this screen.
        finish()
    }

    /**
     * The onClick listener on the retry button
     *
     * @param v the clicked view
     */
    fun tryAgain(v: View) {
        events.logEvent(EventData.TEST_FAILED_TRY_AGAIN)

        startActivity(
            SetupActivity.getIntent(this).apply {
                putExtra("reset", true)
            }
        )

        finish()
    }
}
