// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the trace of one remote config fetch or activation. Plain: it is only
// handed to the no-op logger (zzhm), so it records nothing.
package com.google.android.gms.internal.mlkit_naturallanguage;

final class zzgs {

  /** Starts the trace. */
  final void zza() {
  }

  /** Stops the trace. */
  final void zzb() {
  }

  /** Marks the saved config as read. */
  final void zzc() {
  }

  /** Marks a failed fetch. */
  final void zza(zzaq.zzbg.zzb error) {
  }

  /** Marks a failed read of the saved config. */
  final void zzb(zzaq.zzbg.zzb error) {
  }

  /** Marks a failed fetch attempt. */
  final void zzc(zzaq.zzbg.zzb error) {
  }
}
