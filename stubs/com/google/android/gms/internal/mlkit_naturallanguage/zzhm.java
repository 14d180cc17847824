// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the remote config logger. Plain: the fetch and activation traces go to
// ML Kit's metrics, which are not sent here (see zzfz), so these are no-ops.
package com.google.android.gms.internal.mlkit_naturallanguage;

import android.content.Context;

public class zzhm {

  public zzhm(Context context, zzgr.zza loggerSettings) {
  }

  /** Logs a fetch trace. */
  final void zzf(zzgs trace) {
  }

  /** Logs an activation trace. */
  final void zzg(zzgs trace) {
  }
}
