/*
 * Runs an upload speed test while a call is ringing, stores the measured bit rate in shared
 * preferences and compares it with the remote "min_bit_rate" value. performSpeedTestIfNecessary is
 * the entry point: after its gating checks it subscribes to performTestRx, which wraps the
 * callback-based performTest in a Single. checkConnection reads the stored rate back later, so its
 * answer depends on when the last test completed.
 */
package com.belronia.android.call.support

import com.belronia.android.common.support.SchedulerPlan
import com.belronia.android.party.events.EventsUseCase
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.ComputationMethod
import fr.bmartel.speedtest.model.SpeedTestError

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable

import timber.log.Timber

class SpeedTestUseCaseImpl(
    private val events: EventsUseCase,
    private val remoteUseCase: FirebaseRemoteUseCase,
    private val preferenceUseCase: PreferenceUseCase,
    private val schedulerPlan: SchedulerPlan
) : SpeedTestUseCase {

    /**
     * Subscription of the latest test run, disposed before a new one starts.
     */
    private var disposable: Disposable? = null

    private val enabled
        get() = remoteUseCase.getBoolean("speed_test")

    /**
     * Time in milliseconds of the last successful test. It starts at 0, so the first check is
     * never recent. Failed tests leave it unchanged, so a failure starts no cooldown.
     */
    internal var lastCheckDone = 0L

    /**
     * For example, lastCheckDone = 10_000 and a current time of 11_500 give 1_500 ≤ 2_000, so the
     * test is skipped.
     */
    private val checkPerformedRecently
        get() = System.currentTimeMillis() - lastCheckDone <= 2_000

    private val isRinging
        get() = preferenceUseCase.getBooleanSharedPreference("call_is_ringing", false)

    fun performTest(listener: (isSuccessful: Boolean) -> Unit) {
        Timber.i("[SPEED TEST] starting test")
        val speedTestSocket = SpeedTestSocket()
        events.logEvent("speed_test")

        speedTestSocket.addSpeedTestListener(object : ISpeedTestListener {
            // Returning early means the listener is never called and no bit rate is stored.
            override fun onCompletion(report: SpeedTestReport) {
                // The result only matters while the call is still ringing
                if (!isRinging) return

                Timber.i("[SPEED TEST COMPLETED] rate in octet/s : " + report.transferRateOctet)
                Timber.i("[SPEED TEST COMPLETED] rate in bit/s   : " + report.transferRateBit)

                val threshold = remoteUseCase.getLong("min_bit_rate")
                val bitRate = report.transferRateBit.toLong()
                // The rate is stored before the comparison, so checkConnection sees it whether the
                // test passed or failed.
                preferenceUseCase.setSharedPreference("bit_rate", bitRate)

                // A threshold of 0 lets any rate pass. For example, 3_000_000 bit/s against
                // 5_000_000 fails.
                if (threshold != 0L && bitRate < threshold) {
                    events.logEvent("speed_test_failed")
                    Timber.i("[SPEED TEST FAILED] $bitRate < $threshold")
                    listener.invoke(false)
                } else {
                    Timber.i("[SPEED TEST PASSED] $bitRate > $threshold")
                    events.logEvent("speed_test_success")
                    listener.invoke(true)
                }
            }

            override fun onError(speedTestError: SpeedTestError, errorMessage: String) {
                events.logEvent("speed_test_error")
                listener.invoke(false)
            }

            override fun onProgress(percent: Float, report: SpeedTestReport) {
                Timber.i("[SPEED TEST PROGRESS] progress : $percent%")
                Timber.i("[SPEED TEST PROGRESS] rate in octet/s : " + report.transferRateOctet)
                Timber.i("[SPEED TEST PROGRESS] rate in bit/s   : " + report.transferRateBit)
            }
        })

        // The old rate is cleared before uploading, so checkConnection reads the rate as unset
        // until this test completes.
        preferenceUseCase.deleteSharedPreference("bit_rate")
        speedTestSocket.computationMethod = ComputationMethod.MEDIAN_ALL_TIME
        // Uploads 16_000 octets.
        speedTestSocket.startUpload("http://ipv4.ikoula.testdebit.info/", 16_000)
    }

    private fun performTestRx(): Single<Boolean> =
        Single.create { emitter ->
            performTest { isSuccessful ->
                if (isSuccessful) lastCheckDone = System.currentTimeMillis()
                emitter.onSuccess(isSuccessful)
            }
        }

    /**
     * A stored rate of 0 (unset) counts as a good connection. Otherwise the rate must reach the
     * threshold: 4_000_000 against 5_000_000 returns false.
     */
    override val checkConnection: Boolean get() {
        val bitRate = preferenceUseCase.getLongSharedPreference("bit_rate", 0L)
        val threshold = remoteUseCase.getLong("min_bit_rate")

        if (bitRate == 0L) {
            Timber.w("bit rate not set")
            return true
        }

        return if (bitRate < threshold) {
            Timber.w("Invalid connection bit rate $bitRate < $threshold")
            false
        } else true
    }

    /**
     * Skips the test when the remote flag is off, when a test succeeded within two seconds, or
     * when the call is not ringing.
     */
    override fun performSpeedTestIfNecessary() {
        if (!enabled) return

        if (checkPerformedRecently) return

        if (!isRinging) return

        // The results are ignored by the empty handlers. The effects that matter are the stored
        // rate, the logged events and lastCheckDone.
        disposable?.dispose()
        disposable = performTestRx()
            .subscribeOn(schedulerPlan.subscribeWith)
            .observeOn(schedulerPlan.observeWith)
            .subscribe({}, {})
    }
}
