/*
 * Lists the carrier choices, each with a display label from toString and a string resource
 * describing which forwarding codes were dialed. The labels double as lookup keys: both from
 * functions pick the first entry whose label equals the given text or a Carrier's displayName.
 * Five entries share the sprint_verizon description, four share att_tmobile, and the two
 * non-specific entries share the other one.
 */
package com.belronia.libs.recover.device.dialer.forwarding

import androidx.annotation.StringRes
import com.belronia.libs.recover.R

enum class CarrierType {
  VERIZON {
    // Changing any label also changes which text the from lookups accept.
    override fun toString() = "Verizon Wireless"

    override val codesDialedString: Int
      get() = R.string.call_forwarding_verification_desc_sprint_verizon
  },
  SPRINT {
    override fun toString() = "Sprint"

    override val codesDialedString: Int
      get() = R.string.call_forwarding_verification_desc_sprint_verizon
  },
  T_MOBILE {
    override fun toString() = "T-Mobile"

    override val codesDialedString: Int
      get() = R.string.call_forwarding_verification_desc_att_tmobile
  },
  ATT {
    override fun toString() = "AT&T"

    override val codesDialedString: Int
      get() = R.string.call_forwarding_verification_desc_att_tmobile
  },
  METRO_PCS {
    override fun toString() = "MetroPCS by T-Mobile"

    override val codesDialedString: Int
      get() = R.string.call_forwarding_verification_desc_att_tmobile
  },
  MINT_MOBILE {
    override fun toString() = "Mint Mobile"

    override val codesDialedString: Int
      get() = R.string.call_forwarding_verification_desc_att_tmobile
  },
  XFINITY {
    override fun toString() = "Xfinity"

    override val codesDialedString: Int
      get() = R.string.call_forwarding_verification_desc_sprint_verizon
  },
  BOOST_MOBILE {
    override fun toString() = "Boost Mobile"

    override val codesDialedString: Int
      get() = R.string.call_forwarding_verification_desc_sprint_verizon
  },
  STRAIGHT_TALK {
    override fun toString() = "Straight Talk"

    override val codesDialedString: Int
      get() = R.string.call_forwarding_verification_desc_sprint_verizon
  },
  OTHER_US_CARRIER {
    override fun toString() = "Other US Carrier"

    override val codesDialedString: Int
      get() = R.string.call_forwarding_verification_desc_other
  },
  OUTSIDE_US {
    override fun toString() = "Outside of the US"

    override val codesDialedString: Int
      get() = R.string.call_forwarding_verification_desc_other
  },
  /**
   * The semicolon is required because members follow the entry list.
   */
  ;

  /**
   * Each entry overrides this with a string resource id rather than text, so callers must resolve
   * it against resources.
   */
  @get:StringRes
  abstract val codesDialedString: Int

  companion object {
    /**
     * Exact, case-sensitive match that returns null when nothing fits: "Verizon Wireless" gives
     * VERIZON, while "verizon" gives null.
     */
    fun from(text: String) = values().find { it.toString() == text }
    /**
     * Matches a parsed Carrier's displayName against the same labels, so a JSON display_name must
     * equal a label exactly.
     */
    fun from(carrier: Carrier) = values().find { it.toString() == carrier.displayName }
  }
}
