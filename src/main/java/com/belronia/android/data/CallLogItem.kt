/*
 * Models one call entry, which may come from the device's own call log or from the server. Any
 * address set on it is trimmed first. Equality picks one key in order: twilioCallId, then callId,
 * then address, call type and date together. The key depends on which of these the other item has
 * filled in. compareTo orders items newest first. The nested enums turn stored ordinals or server
 * strings back into values, and unknown input falls back to UNSET or NORMAL.
 */
package com.belronia.android.data

import android.provider.CallLog
import com.belronia.android.common.DateUtil
import com.belronia.android.utils.PhoneUtils
import com.belronia.android.utils.Utils
import timber.log.Timber

open class CallLogItem: VoiceItem {

  override var id: Long = 0
  override var duration: Int = 0
  override var name: String? = null
  override var date: Long = 0
  override var recording: String? = null
  open var callType: Int = 0
  override var address: String? = null
    /**
     * Clean addresses up on set to prevent bad addresses. Reformatting
     * for pretty/readable display can occur later.
     */
    set(value) {
      field = PhoneUtils.trim(value)
    }

  /**
   * Private; written only through setYeloId and read through belroNiaId, equals and toString.
   */
  private var callId: String? = null

  open var twilioCallId: String? = null

  var parentCallId: String? = null
  var isVideo: Boolean = false
  var city: String? = null
  var country: String? = null
  var state: String? = null
  var deviceId: Long = 0
  open var unread: Int = 0
  var transcription: String? = null

  var isSelected: Boolean = false

  var serverActionType: ServerActionType = ServerActionType.UNSET

  open var internalType: InternalType = InternalType.NORMAL

  override val type: String
    get() = "call"

  /**
   * True only for HOLD or SCREENER; HANGUP and UNSET give false.
   */
  fun wasScreenerOrHoldOn(): Boolean = serverActionType == ServerActionType.HOLD || serverActionType == ServerActionType.SCREENER

  /**
   * Returns address unchanged, since the address setter has already run it through
   * PhoneUtils.trim.
   */
  val addressTrimmed: String?
    get() = address

  val isDevice: Boolean
    get() = internalType == InternalType.DEVICE

  /**
   * Whether this is this is from the device's local call log versus the
   * server side ledger.
   */
  val isFromDevice: Boolean
    get() = Utils.isEmpty(twilioCallId)

  override val belroNiaId: String?
    get() = callId

  /**
   * Stored in callId, which belroNiaId returns and equals uses.
   */
  fun setYeloId(callId: String?) {
    this.callId = callId
  }

  /**
   * Any unread value other than 0 counts as unread, so 2 still reads as unread; setting writes
   * only 0 or 1.
   */
  var isRead: Boolean
    get() {
      return this.unread == 0
    }
    set(read) {
      this.unread = if (read) 0 else 1
    }

  override fun toString(): String {
    val sb = StringBuilder()
    sb.append("CALL ").append(address)
    if (name != null && name != address) {
      sb.append(" (").append(this.name).append(")")
    }
    if (duration > 0) {
      sb.append(" ").append(this.duration).append(" secs,")
    }
    sb.append(" date ").append(DateUtil.getDateString(this.date))
    if (this is ReminderItem) {
      sb.append(" [REMINDER]")
    }
    sb.append(" [").append(internalType.toString()).append("], TYPE=").append(getCallTypeAsString()).append(", IDS=[").append(this.id).append(":")
    if (twilioCallId != null) {
      sb.append(twilioCallId)
    }
    // IDS prints as id:twilioCallId:callId:parentCallId. A null twilioCallId or empty parentCallId
    // is left blank, but a null callId prints as "null".
    sb.append(":").append(this.callId).append(":")
    if (!Utils.isEmpty(this.parentCallId)) {
      sb.append(this.parentCallId)
    }
    sb.append("]")
    if (!isRead) {
      sb.append(" UNREAD")
    }
    return sb.toString()
  }

  override fun equals(other: Any?): Boolean {
    if (other is CallLogItem) {
      // If the other item's address is empty, the result is false whatever its ids are.
      if (Utils.isEmpty(other.address)) {
        return false
      }
      // The key comes from the other item's fields. If other.twilioCallId is "A" and this one's is
      // null, the result is false even when both callIds match.
      return if (!Utils.isEmpty(other.twilioCallId)) {
        other.twilioCallId == twilioCallId
      } else if (!Utils.isEmpty(other.callId)) {
        other.callId == this.callId
      } else {
        // compare only CallLog-specific fields
        other.address == this.address && other.callType == this.callType && other.date == this.date
      }
    } else {
      return false
    }
  }

  override fun hashCode(): Int {
    // Equality may rest on twilioCallId, callId or address, type and date, so no single field
    // is shared by all equal items; every item hashes to 0.
    return 0
  }

  /**
   * Unknown values fall back to the number as text; a callType of 99 gives "99".
   */
  fun getCallTypeAsString() = when (callType) {
    CallLog.Calls.INCOMING_TYPE -> "INCOMING"
    CallLog.Calls.OUTGOING_TYPE -> "OUTGOING"
    CallLog.Calls.MISSED_TYPE -> "MISSED"
    CallLog.Calls.VOICEMAIL_TYPE -> "VOICEMAIL"
    CallLog.Calls.REJECTED_TYPE -> "REJECTED"
    CallLog.Calls.BLOCKED_TYPE -> "BLOCKED"
    CallLog.Calls.ANSWERED_EXTERNALLY_TYPE -> "EXTERNAL"
    else -> callType.toString()
  }

  fun isBlockedType(): Boolean {
    return callType == CallLog.Calls.BLOCKED_TYPE
  }

  fun isMissedType(): Boolean {
    return callType == CallLog.Calls.MISSED_TYPE
  }

  fun isIncomingType(): Boolean {
    return callType == CallLog.Calls.INCOMING_TYPE
  }

  fun isRejectedType(): Boolean {
    return callType == CallLog.Calls.REJECTED_TYPE
  }

  /**
   * Reversed on purpose so that sorting puts later dates first: an item dated 200 sorts before one
   * dated 100.
   */
  override fun compareTo(other: VoiceItem): Int {
    if (other.date > this.date) {
      return 1
    } else if (other.date < this.date) {
      return -1
    }
    return 0
  }

  enum class ServerActionType private constructor(val serverValue: String) {
    UNSET(""), SCREENER("screener"), HOLD("hold"), HANGUP("hangup");

    companion object {

      /**
       * TODO why cant we be using from(String) here as our switch?
       */
      @JvmStatic
      fun from(i: Int): ServerActionType {
        // Matches by ordinal: 0 UNSET, 1 SCREENER, 2 HOLD, 3 HANGUP. Any other number, negative
        // included, gives UNSET.
        for (t in values()) {
          if (t.ordinal == i) {
            return t
          }
        }
        return UNSET
      }

      @JvmStatic
      fun from(action: String?): ServerActionType {
        if (action == null) {
          return UNSET
        }
        // Exact, case-sensitive match on serverValue; "" matches UNSET. Unmatched strings are
        // logged as errors before UNSET is returned.
        for (t in values()) {
          if (t.serverValue == action) {
            return t
          }
        }
        Timber.e("Unknown server value for server_action_type of %s", action)
        return UNSET
      }
    }
  }

  enum class InternalType {

    /**
     * A normal voice item associated with a call log item.
     */
    NORMAL,

    /**
     * A call assistant text item.
     */
    YELO,

    /**
     * A device text item.
     */
    DEVICE;

    companion object {

      @JvmStatic
      fun from(ordinal: Int): InternalType {
        // Ordinal 0 is NORMAL, 1 is YELO and 2 is DEVICE; any other value falls back to NORMAL.
        for (type in values()) {
          if (type.ordinal == ordinal) {
            return type
          }
        }
        return NORMAL
      }

    }
  }
}
