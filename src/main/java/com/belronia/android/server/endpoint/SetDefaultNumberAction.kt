/*
 * Hands the service's processAction a request and a response handler, each built from this same
 * action.
 */
package com.belronia.android.server.endpoint

internal class SetDefaultNumberAction(val service: ServiceUseCaseImpl, val number: String, val listener: (SetDefaultNumberResponse) -> Unit) {
    fun execute() {
        this.service.processAction(SetDefaultNumberRequest(this), SetDefaultNumberResponseHandler(this))
    }
}
