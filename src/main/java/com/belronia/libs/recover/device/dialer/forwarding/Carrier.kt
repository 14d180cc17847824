/*
 * Holds one carrier's forwarding dial codes and flags as decoded from the carrier config JSON.
 * `@JsonClass` makes Moshi generate the adapter, and each `@Json` maps a snake_case key. Codes may
 * be absent and become null, and `straightTalk` defaults to false. `displayName` and `enabled` are
 * non-null, so the generated adapter rejects input missing them. `displayName` is also the key
 * that `deactivate` matches against `CarrierType`.
 */
package com.belronia.libs.recover.device.dialer.forwarding

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Carrier(
        @Json(name = "conditional_activation_code") val conditionalActivationCode: String?,
        @Json(name = "conditional_activation_code2") val conditionalActivationCode2: String?,
        @Json(name = "conditional_deactivation_code") val conditionalDeactivationCode: String?,
        @Json(name = "conditional_deactivation_code2") val conditionalDeactivationCode2: String?,
        @Json(name = "unconditional_activation_code") val unconditionalActivationCode: String?,
        @Json(name = "unconditional_deactivation_code") val unconditionalDeactivationCode: String?,
        @Json(name = "display_name") val displayName: String,
        @Json(name = "enabled") val enabled: Boolean,
        @Json(name = "straight_talk") val straightTalk: Boolean = false
)
