/*
 * Keeps an in-memory list of the user's numbers, sorted with VoIP entries first, and answers
 * lookups from it. The list is filled by set from server results that come through serviceUseCase.
 * Numbers stored in db are read once at construction and count only toward hasVerifiedNumber.
 * Callback methods answer at once when the current state settles the question, and otherwise run
 * refreshAsync. The jobs that refreshAsync starts are tracked until onDestroy disposes them.
 */
package com.belronia.android.server

import com.belronia.android.common.CoroutineJobs
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.data.NumberItem
import com.belronia.android.device.dialer.TelephonyUseCase
import com.belronia.android.server.VerifyNumberUseCase.VerifiedNumberResponse
import com.belronia.android.server.VerifyNumberUseCase.VerifiedStatusResponse
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.storage.db.CADbAccess
import com.belronia.android.utils.Utils

import java.util.Collections
import java.util.Comparator

class VerifyNumberUseCaseImpl(private val serviceUseCase: ServiceUseCase,
                              private val telephonyUseCase: TelephonyUseCase,
                              private val db: CADbAccess):
    VerifyNumberUseCase {

    private val disposables = RxDisposables()
    private val jobs = CoroutineJobs()
    /**
     * This is a snapshot taken at construction, so later writes by refreshAndStore do not change
     * it.
     */
    private val existingNumbers: List<NumberItem> = db.readVerifiedNumbers()
    private val hasVerifiedNumberInDb: Boolean get() = existingNumbers.isNotEmpty()

    private val numbers: MutableList<NumberItem> = mutableListOf()

    private val hasVerifiedNumberInMemory: Boolean get() {
        return numbers.any { !it.isVoip }
    }

    override fun confirmHasVerifiedNumber(listener: (VerifiedStatusResponse) -> Unit) {
        if (hasVerifiedNumber) {
            val status = Status.OK
            val hasVerified = true
            listener(VerifiedStatusResponse(status, hasVerified))
        } else {
            // The flag is rechecked after the refresh. On a non-OK status the list is unchanged,
            // so the flag stays false while the failing status is passed on.
            refreshAsync { response ->
                if (hasVerifiedNumber) {
                    listener(
                        VerifiedStatusResponse(
                            response.status,
                            true
                        )
                    )
                } else {
                    listener(
                        VerifiedStatusResponse(
                            response.status,
                            false
                        )
                    )
                }
            }
        }
    }

    override fun findVerifiedNumber(): String? {
        if (numbers.isEmpty())
            return null

        // set sorts VoIP entries first with a stable sort, so this returns the first non-VoIP
        // number in server order.
        return numbers.find { !it.isVoip }?.number
    }

    override fun findVoipNumber(): String? {
        if (numbers.isEmpty())
            return null

        val networkCountry = telephonyUseCase.getNetworkCountry(false)
        return numbers.find {
            // A VoIP number qualifies only when the country code that Utils reads from it equals
            // the network country; a null code never matches.
            it.isVoip && Utils.getCountryCodeFromNumber(it.number).let { code -> code != null && code == networkCountry }
        }?.number
    }

    override val hasVerifiedNumber: Boolean
        get() = hasVerifiedNumberInMemory || hasVerifiedNumberInDb

    override fun hasNumber(number: String, listener: (Boolean) -> Unit) {
        if (hasNumber(number)) {
            listener(true)
        } else {
            refreshAsync { listener(hasNumber(number)) }
        }
    }

    override fun onDestroy() {
        disposables.dispose()
        jobs.dispose()
    }

    override fun refreshAndStore(listener: (VerifiedNumberResponse) -> Unit) {
        refreshAsync { response ->
            if (response.isOk) {
                db.storeVerifiedNumbers(numbers)
            }
            listener(VerifiedNumberResponse(response.status, numbers))
        }
    }

    override fun refreshAsync(listener: (VerifiedNumberResponse) -> Unit) {
        // The job is kept so that onDestroy can dispose it. On a non-OK status the previous list
        // stays in place and is still reported.
        jobs.add(serviceUseCase.getVerifiedNumbers { status, list ->
            if (status == Status.OK) {
                set(list)
            }
            // The listener gets the live list rather than a copy, so a later set changes what the
            // response holds.
            listener(VerifiedNumberResponse(status, numbers))
        })
    }

    override fun set(numbers: List<NumberItem>): List<NumberItem> {
        this.numbers.clear()
        this.numbers.addAll(numbers)
        Collections.sort(this.numbers, NumberItemComparator())
        return this.numbers
    }

    private fun hasNumber(number: String): Boolean {
        return numbers.any { number == it.number }
    }

    //takes everything with VoIp at top
    private class NumberItemComparator: Comparator<NumberItem> {
        override fun compare(n1: NumberItem, n2: NumberItem): Int {
            // The arguments are swapped so that VoIP entries sort first: a VoIP n1 against a
            // non-VoIP n2 gives compare(false, true) = -1.
            return java.lang.Boolean.compare(n2.isVoip, n1.isVoip)
        }
    }
}
