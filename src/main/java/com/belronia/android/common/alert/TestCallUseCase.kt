/*
 * Contract for receiving test-call events, showing a test-call dialog, cleanup, and telling
 * observers about test-call errors.
 */
package com.belronia.android.common.alert

import com.belronia.android.event.TestCallEvent
import com.belronia.libs.recover.common.observable.BaseObservable

interface TestCallUseCase : BaseObservable<TestCallUseCase.Listener> {

    fun onTestCallReceived(event: TestCallEvent, type: Boolean)

    fun showTestCallDialog(): Boolean

    fun cleanup()

    interface Listener {

        fun onTestCallError(message: String)
    }
}
