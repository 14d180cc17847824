/*
 * Keeps an EndpointControl and a TwilioUseCase given at construction, and defines no behaviour.
 */
package com.belronia.android.server

import com.belronia.android.call.twilio.TwilioUseCase
import com.belronia.android.server.endpoint.EndpointControl

class RegisterUseCaseImpl(private val endpointControl: EndpointControl,
                          private val twilioUseCase: TwilioUseCase) {
}
