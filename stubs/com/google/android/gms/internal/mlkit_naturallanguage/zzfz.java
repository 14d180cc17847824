// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the metrics logger. Plain: ML Kit's metrics are sent to Google's
// logging service, which is not part of this app, so the log calls are no-ops.
package com.google.android.gms.internal.mlkit_naturallanguage;

import com.google.firebase.components.Component;

import java.util.concurrent.Callable;

public class zzfz {

  /** The component that provides the logger. */
  public static final Component<?> zza =
      Component.builder(zzfz.class).factory(container -> new zzfz()).build();

  /** The logger settings the remote config logger is built with (provided by zzgg.zza). */
  public static class zza {
  }

  /** Logs an event entry. */
  public final void zza(zzaq.zzad.zza entry, zzbf event) {
  }

  /** Logs an event entry that is built only when it is sent. */
  public final void zza(Callable<zzaq.zzad.zza> entry, zzbf event) {
  }
}
