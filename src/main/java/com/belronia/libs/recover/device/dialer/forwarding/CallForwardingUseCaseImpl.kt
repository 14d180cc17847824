/*
 * Loads the list of carriers and their dial codes, then turns call forwarding off by sending those
 * codes as call commands. The carrier list is parsed once on first use from a remote config
 * string, or from a bundled resource when the remote list is empty. `enabledCarriers` and
 * `majorCarriers` filter that same list. `deactivateDialog` asks the user, then goes through
 * `deactivate` by type, by carrier, and finally by step. For Sprint-type carriers, step 1 posts a
 * prompt after a delay, and its OK button runs step 2.
 */
package com.belronia.libs.recover.device.dialer.forwarding

import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.belronia.libs.recover.R
import com.belronia.libs.recover.common.alert.AlertUseCase
import com.belronia.libs.recover.device.dialer.BoundCallUseCase
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import timber.log.Timber
import java.io.IOException
import java.util.stream.Collectors

open class CallForwardingUseCaseImpl(
        private val activity: AppCompatActivity,
        private val preferenceUseCase: PreferenceUseCase,
        private val alertUseCase: AlertUseCase,
        private val remoteUseCase: FirebaseRemoteUseCase,
        private val callUseCase: BoundCallUseCase
) : CallForwardingUseCase {
    /**
     * Checked in `deactivate`: while true, a comma is appended to every non-null command before it
     * is dialed.
     */
    protected val ADD_COMMA = true
    /**
     * A no-argument `Handler` binds to the looper of the thread that builds this object, so the
     * delayed prompt runs on that thread.
     */
    private val handler = Handler()

    enum class Step {
        STEP1, STEP2
    }

    /**
     * Parsed on first access and then cached, so the remote value is read only once per instance.
     */
    open val carriers: List<Carrier> by lazy { parseCarriers() }

    private fun parseCarriers(): List<Carrier> {
        // An empty, null-valued or unparseable remote string all give an empty list, which selects
        // the resource fallback.
        val remoteConfigs = parseCarriers(remoteUseCase.getString("carrier_configs"))

        return if (remoteConfigs.isNotEmpty()) {
            remoteConfigs
        } else {
            val localConfigs = activity.getString(R.string.carrier_configs_default)
            parseCarriers(localConfigs)
        }
    }

    override fun deactivateDialog(title: Int, carrierType: CarrierType, code: Int) {
        alertUseCase
                .showDialog(title)
                .positive(android.R.string.yes) { deactivate(carrierType, code) }
                .negative(android.R.string.cancel) { }
                .show()
    }

    override val enabledCarriers: List<Carrier>
        get() {
        // Positional destructuring: the eighth component of `Carrier` is `enabled`.
        return carriers.stream().filter { (_, _, _, _, _, _, _, enabled) -> enabled }.collect(Collectors.toList())
    }

    override val majorCarriers: List<Carrier>
        get() {
        // The ninth component is `straightTalk`, so this keeps only carriers flagged that way.
        return carriers.stream().filter { (_, _, _, _, _, _, _, _, straightTalk) -> straightTalk }
                .collect(Collectors.toList())
    }

    /**
     * Only IOException and JsonDataException are caught; other parse exceptions propagate. A JSON null parses to an empty
     * list.
     */
    private fun parseCarriers(json: String) : List<Carrier> {
        val type = Types.newParameterizedType(List::class.java, Carrier::class.java)
        // Moshi resolves `Carrier` through the adapter generated from its `@JsonClass` annotation.
        val adapter: JsonAdapter<List<Carrier>> = Moshi.Builder().build().adapter(type)

        return try {
            adapter.fromJson(json) ?: listOf()
        } catch (e: IOException) {
            Timber.e(e)
            listOf()
        } catch (e: JsonDataException) {
            Timber.e(e)
            listOf()
        }
    }

    open fun deactivate(carrierType: CarrierType, commandRequestCode: Int) {
        // Matches `displayName` against the enum's `toString()`; the first match wins, and
        // `get(0)` throws `IndexOutOfBoundsException` when nothing matches.
        val carrier = carriers.filter { it.displayName == carrierType.toString() }.toList().get(0)

        deactivate(carrier, commandRequestCode)
    }

    open fun deactivate(carrier: Carrier, commandRequestCode: Int) {
        deactivate(carrier, Step.STEP1, commandRequestCode)
    }

    internal fun deactivate(carrier: Carrier, step: Step, commandRequestCode: Int) {
        val command = when (step) {
            Step.STEP1 -> carrier.conditionalDeactivationCode
            // Many carriers may leave the second code null, which reaches the error log below and
            // dials nothing.
            Step.STEP2 -> carrier.conditionalDeactivationCode2
        }
        val type = CarrierType.from(carrier)
        // For example, `"*73"` becomes `"*73,"`, while null stays null.
        val callCommand = if (ADD_COMMA && command != null)
            "$command,"
        else
            command

        // SPRINT writes these flags only in step 2; every other type writes them in step 1, and
        // again if it reaches step 2.
        if (type != CarrierType.SPRINT || step == Step.STEP2) {
            // It is possible that deactivation can be in one step
            preferenceUseCase.setSharedPreference("call_forwarded", false)
            preferenceUseCase.setSharedPreference("call_forwarding_test", false)
            preferenceUseCase.setSharedPreference("just_did_uninstall_prep", true)
        }

        // Used only for the Straight Talk check below.
        val secondaryCarrier = preferenceUseCase.getSharedPreference("secondary_carrier")

        if (callCommand != null) {
            callUseCase.sendCallCommand(callCommand, commandRequestCode)

            // Sprint-based carriers need a second deactivation step, offered after a delay
            if (type == CarrierType.SPRINT ||
                (type == CarrierType.STRAIGHT_TALK && !secondaryCarrier.isNullOrEmpty() && secondaryCarrier == "Sprint") ||
                type == CarrierType.BOOST_MOBILE
            ) {
                // Stops step 2 from scheduling yet another prompt.
                if (step != Step.STEP2) {
                    // Runs after 3000 ms; the dialog cannot be cancelled and has only OK, which
                    // runs step 2 with the same request code.
                    handler.postDelayed({
                        alertUseCase
                            .showDialog(R.string.call_forwarding_disable_sprint_2)
                            .cancellable(false)
                            .positive(android.R.string.ok) { deactivate(carrier, Step.STEP2, commandRequestCode) }
                            .show()
                    }, 3000)
                }
            }
        } else
            Timber.e("Unexpected null call command or deactivation code")
    }
}
