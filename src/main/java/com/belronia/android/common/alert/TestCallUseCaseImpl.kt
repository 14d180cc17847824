/*
 * Runs the test-call flow: it picks a phone number from the verified numbers in the database, may
 * let the user choose one in a spinner dialog, converts it to E.164 and asks the server to place a
 * test call while a progress dialog is shown. ProcessNumbers filters the numbers, builds the
 * display rows and chooses the default selection, and showTestCallDialog uses that result to
 * either call at once or open the picker. Server failures and parse errors go to registered
 * listeners through onTestCallError. A successful request is finished later by onTestCallReceived,
 * which calls cleanup() to cancel pending requests and clear dialogs.
 */
package com.belronia.android.common.alert

import android.view.LayoutInflater
import android.widget.Spinner

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.ArrayMap

import com.belronia.android.R
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.common.support.SchedulerPlan
import com.belronia.android.data.NumberItem
import com.belronia.android.device.dialer.TelephonyUseCase
import com.belronia.android.event.TestCallEvent
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.storage.db.CADbAccess
import com.belronia.android.ui.BoldTitleSpinnerAdapter
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.belronia.libs.recover.common.wrapper.LifecycleLazy
import com.google.i18n.phonenumbers.PhoneNumberUtil

import io.reactivex.rxjava3.functions.Consumer

import timber.log.Timber

internal class TestCallUseCaseImpl(
    private val activity: AppCompatActivity,
    private val schedulerPlan: SchedulerPlan,
    private val serviceUseCase: ServiceUseCase,
    private val screenNavigator: BoundScreenNavigator,
    private val db: CADbAccess,
    private val boundAlertUseCase: BoundAlertUseCase,
    private val boundVerifyNumberUseCase: BoundVerifyNumberUseCase,
    private val telephonyUseCase: TelephonyUseCase
) : BaseObservableImpl<TestCallUseCase.Listener>(), TestCallUseCase {

    /**
     * Holds every pending testCall subscription so that cleanup() can cancel them all together.
     */
    private val disposable = RxDisposables()
    private val existingNumbers: List<NumberItem>

    init {
        // Read once at construction; showTestCallDialog() reads the current list again.
        existingNumbers = db.readVerifiedNumbers()
    }

    /**
     * The inflater is created on first access through LifecycleLazy, which is bound to the
     * activity lifecycle.
     */
    private val layoutInflaterLazy = LifecycleLazy(activity.lifecycle) { LayoutInflater.from(activity) }

    private val layoutInflater: LayoutInflater
        get() = layoutInflaterLazy.value

    /**
     * Perform test call to the number specified
     * @param number expects number to be in international e164 format
     */
    private fun doTestCall(number: String) {
        // Any earlier dialog, such as the number picker, is cleared before the progress dialog
        // opens.
        boundAlertUseCase.clearDialogs()

        val view = layoutInflater.inflate(R.layout.alert_test_call, null)
        val dialog = boundAlertUseCase.showDialog(view).show()

        // On Status.OK the progress dialog stays open until onTestCallReceived runs cleanup(),
        // which clears dialogs; on any other status or an error it is dismissed right here.
        disposable.add(serviceUseCase.testCall(number)
            .subscribeOn(schedulerPlan.subscribeWith)
            .observeOn(schedulerPlan.observeWith)
            .subscribe(Consumer { status ->
                if (status == Status.OK) {
                    Timber.d("Performing test call -- awaiting the call to onTestCallReceived()")
                    return@Consumer
                }

                // server reported an error
                Timber.d("Performing test call -- fail " + status)
                // A non-OK status is reported to listeners as an error.
                showError("test call failed: $status")
                dialog.dismiss()
            }, Consumer { err ->
                // some error
                showError(err.message ?: "unknown error")
                dialog.dismiss()
            }))
    }

    /**
     * Turns a string resource into text and forwards it to the listeners through the String
     * overload.
     */
    private fun showError(@StringRes msgId: Int) {
        val msg = activity.getString(msgId)
        showError(msg)
    }

    private fun showTestCallSelectNumberDialog(numbers: ProcessNumbers) {
        val displayNumbers = numbers.items
        val selectNumbers = numbers.finalNumbers
        val defaultNumber = numbers.selectedNumber

        // construct dialog view
        val dlgView = layoutInflater.inflate(R.layout.test_number_dlg, null)
        val spinner = dlgView.findViewById<Spinner>(R.id.testNumber)
        val spinnerAdapter = BoldTitleSpinnerAdapter(
            activity,
            displayNumbers,
            false
        )
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_2)
        spinner.adapter = spinnerAdapter
        // finalNumbers and items are filled in the same loop, so their indices match spinner
        // positions. Position 0 is already the spinner's default, and -1 (default not found)
        // leaves the first row selected.
        val pos = selectNumbers.indexOf(defaultNumber)
        if (pos > 0) {
            spinner.setSelection(pos, true)
        }

        boundAlertUseCase.showDialog(dlgView)
            .positive(R.string.make_a_test_call) {
                // selectedItemPosition is -1 when nothing is selected. require then throws, and
                // the catch below reports invalid_number.
                val position = spinner.selectedItemPosition
                var number: String? = null
                try {
                    require(position >= 0) { "Invalid position: $position" }
                    number = selectNumbers[position]
                    val util = Utils.phoneUtil
                    // The network country serves as the default region for numbers written without
                    // a country prefix. Any parse failure is caught and shown as invalid_number.
                    val e164 = util.format(
                        util.parse(
                            number,
                            telephonyUseCase.getNetworkCountry(false)
                        ), PhoneNumberUtil.PhoneNumberFormat.E164
                    )
                    doTestCall(e164)
                } catch (e: Exception) {
                    showError(R.string.invalid_number)
                    Timber.w(e, "Error parsing number $number")
                }
            }
            .negative(android.R.string.cancel) {}
            .neutral(R.string.add_number) {
                // Only an error from SMS verification is reported here. The spinner keeps the list
                // it was built with.
                boundVerifyNumberUseCase.verifyNumberSMS { err ->
                    if (err != null) {
                        showError(err)
                    }
                }
            }
            .show()
    }

    override fun cleanup() {
        disposable.dispose()
        boundAlertUseCase.clearDialogs()
    }

    /**
     * Any received event ends the flow. Troubleshooting opens only when the call failed and the
     * caller allows it.
     */
    override fun onTestCallReceived(event: TestCallEvent, allowTroubleshoot: Boolean) {
        cleanup()

        if (!event.success && allowTroubleshoot) {
            screenNavigator.showTroubleshoot()
        }
    }

    /**
     * Passes no requested number, so the default-number and single-number rules in ProcessNumbers
     * decide the selection.
     */
    override fun showTestCallDialog(): Boolean {
        return showTestCallDialog(null, db.readVerifiedNumbers())
    }

    private fun showError(msg: String) {
        listeners.forEach { it.onTestCallError(msg) }
    }

    /**
     * Example: with two usable numbers where the second is the default, selectedNumber is the
     * second, finalNumbers.size is 2, and the picker opens with it preselected; with one usable
     * number it is called at once. The method returns false only when the list is empty.
     */
    private fun showTestCallDialog(number: String?, numbers: List<NumberItem>): Boolean {
        val processedNumbers = ProcessNumbers(number, numbers)
        val selectNumber = processedNumbers.selectedNumber
        // The number is tested straight away when it was asked for or is the only one; otherwise
        // the picker opens with it preselected.
        if (selectNumber != null && (selectNumber == number || processedNumbers.finalNumbers.size == 1)) {
            doTestCall(selectNumber)
            return true
        } else if (!numbers.isEmpty()) {
            showTestCallSelectNumberDialog(processedNumbers)
            return true
        }
        return false
    }

    /**
     * An inner class, so that it can use the activity to format numbers.
     */
    private inner class ProcessNumbers(number: String?, numbers: List<NumberItem>) {

        /** list of items to be displayed in the dialog  */
        val items: MutableList<Map<String, String>> = ArrayList()

        /** list of numbers to be tested  */
        val finalNumbers: MutableList<String> = ArrayList()

        /** number to select by default  */
        var selectedNumber: String? = null
            private set

        init {
            // Fill the list of numbers to display
            var foreignSelect = false
            for (nitem in numbers) {
                // VoIP entries and entries without a number are never shown or tested.
                if (nitem.isVoip) continue
                val e164 = nitem.getNumber() ?: continue

                finalNumbers.add(nitem.getNumber())

                // Each spinner row is a two-entry map: "text" holds the pretty-printed number, and
                // "subText" holds the title or, if the title is empty, the country code.
                val item = ArrayMap<String, String>(2).apply {
                    this["text"] = Utils.getPrettyNumber(activity, e164) ?: ""
                }
                if (!Utils.isEmpty(nitem.getTitle())) {
                    item["subText"] = nitem.getTitle()
                } else {
                    val countryCode = Utils.getCountryCodeFromNumber(e164)
                    item["subText"] = countryCode
                }
                items.add(item)
                // A match with the requested number takes priority over the default flag. For [A
                // default, B] with B requested, A is picked first and then B replaces it; for [B,
                // A default], foreignSelect stops A from overriding B.
                if (e164 == number) {
                    // Exact match e164
                    selectedNumber = nitem.getNumber()
                    foreignSelect = true
                    continue
                }

                if (!foreignSelect && nitem.isDefaultNumber) {
                    selectedNumber = nitem.getNumber()
                }
            }
            // If there is no match and no default, the first listed number becomes the selection.
            if (selectedNumber == null && !finalNumbers.isEmpty()) {
                selectedNumber = finalNumbers[0]
            }
        }
    }
}
