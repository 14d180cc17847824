/*
 * Converts Carrier objects to and from JSON objects with snake_case keys, using one Moshi adapter
 * per value type. fromJson matches each key against a fixed options table and collects the values
 * into locals. It records in a bitmask whether straight_talk was present, then builds the object
 * through Carrier's defaults constructor, which it finds by reflection once and caches. toJson
 * writes all nine keys in a fixed order, including null code values.
 */
package com.belronia.libs.recover.device.dialer.forwarding

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CarrierJsonAdapter(moshi: Moshi) : JsonAdapter<Carrier>() {
  /**
   * The position of each name here is the index selectName returns, so reordering this list
   * requires renumbering the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "conditional_activation_code", "conditional_activation_code2",
      "conditional_deactivation_code", "conditional_deactivation_code2",
      "unconditional_activation_code", "unconditional_deactivation_code", "display_name",
      "enabled", "straight_talk")

  /**
   * One adapter serves all six optional code fields; a JSON null simply leaves the field null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "conditionalActivationCode")

  /**
   * Shared by the required string field; a JSON null read through it becomes an unexpectedNull
   * error in fromJson.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter<String>(String::class.java, emptySet(), "displayName")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "enabled")

  /**
   * Caches the reflective constructor lookup. Two threads may both see null and look it up, but
   * both store an equivalent constructor.
   */
  @Volatile
  private var constructorRef: Constructor<Carrier>? = null

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Carrier").append(')')
      }

  override fun fromJson(reader: JsonReader): Carrier {
      var conditionalActivationCode: String? = null
      var conditionalActivationCode2: String? = null
      var conditionalDeactivationCode: String? = null
      var conditionalDeactivationCode2: String? = null
      var unconditionalActivationCode: String? = null
      var unconditionalDeactivationCode: String? = null
      var displayName: String? = null
      var enabled: Boolean? = null
      // The false here is only a placeholder when the key is absent, because bit 8 of mask0 then
      // stays set.
      var straightTalk: Boolean = false
      // All bits start set. Only bit 8, the ninth parameter straightTalk, is ever cleared, so -1
      // becomes -257 when straight_talk is present.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
        // Returns -1 for any key not in options.
        when (reader.selectName(options)) {
          -1 -> {
            // Unknown name, skip it.
            reader.skipName()
            // The value must be skipped too, or the reader would treat it as the next name.
            reader.skipValue()
          }
          0 -> {
            conditionalActivationCode = nullableStringAdapter.fromJson(reader)
          }
          1 -> {
            conditionalActivationCode2 = nullableStringAdapter.fromJson(reader)
          }
          2 -> {
            conditionalDeactivationCode = nullableStringAdapter.fromJson(reader)
          }
          3 -> {
            conditionalDeactivationCode2 = nullableStringAdapter.fromJson(reader)
          }
          4 -> {
            unconditionalActivationCode = nullableStringAdapter.fromJson(reader)
          }
          5 -> {
            unconditionalDeactivationCode = nullableStringAdapter.fromJson(reader)
          }
          6 -> {
            // A JSON null fails here; an absent key fails later with missingProperty.
            displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayName",
                "display_name", reader)
          }
          7 -> {
            enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
                "enabled", reader)
          }
          8 -> {
            straightTalk = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("straightTalk",
                    "straight_talk", reader)
            // Value was given, so the constructor must not apply its default
            mask0 = mask0 and (1 shl 8).inv()
        }
      }
      }
      reader.endObject()
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<Carrier> = this.constructorRef
          ?: Carrier::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The argument order must match the parameter types above: seven strings, two booleans, the
      // mask, then the marker slot.
      return localConstructor.newInstance(
          conditionalActivationCode,
          conditionalActivationCode2,
          conditionalDeactivationCode,
          conditionalDeactivationCode2,
          unconditionalActivationCode,
          unconditionalDeactivationCode,
          displayName ?: throw Util.missingProperty("displayName", "display_name", reader),
          enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
          straightTalk,
          mask0,
          /* DefaultConstructorMarker */ null)
    }

  override fun toJson(writer: JsonWriter, value_: Carrier?) {
    // Null is rejected rather than written; wrapping this adapter with nullSafe writes a JSON null
    // instead.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("conditional_activation_code")
    nullableStringAdapter.toJson(writer, value_.conditionalActivationCode)
    writer.name("conditional_activation_code2")
    nullableStringAdapter.toJson(writer, value_.conditionalActivationCode2)
    writer.name("conditional_deactivation_code")
    nullableStringAdapter.toJson(writer, value_.conditionalDeactivationCode)
    writer.name("conditional_deactivation_code2")
    nullableStringAdapter.toJson(writer, value_.conditionalDeactivationCode2)
    writer.name("unconditional_activation_code")
    nullableStringAdapter.toJson(writer, value_.unconditionalActivationCode)
    writer.name("unconditional_deactivation_code")
    nullableStringAdapter.toJson(writer, value_.unconditionalDeactivationCode)
    writer.name("display_name")
    stringAdapter.toJson(writer, value_.displayName)
    writer.name("enabled")
    booleanAdapter.toJson(writer, value_.enabled)
    writer.name("straight_talk")
    booleanAdapter.toJson(writer, value_.straightTalk)
    writer.endObject()
  }
}
