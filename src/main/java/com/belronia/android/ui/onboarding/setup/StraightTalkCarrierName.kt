/*
 * Maps a Carrier to its display name, for use as a java.util.function.Function.
 */
package com.belronia.android.ui.onboarding.setup

import com.belronia.libs.recover.device.dialer.forwarding.Carrier
import java.util.function.Function

object StraightTalkCarrierName : Function<Carrier, String> {
    override fun apply(carrier: Carrier): String {
        return carrier.displayName
    }
}
