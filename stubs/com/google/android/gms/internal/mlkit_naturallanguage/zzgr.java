// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): holder of the remote config logger settings component (built by
// RemoteConfigRegistrar).
package com.google.android.gms.internal.mlkit_naturallanguage;

public final class zzgr {

  private zzgr() {
  }

  /** The remote config logger settings, made from the ML Kit logger settings. */
  public static final class zza {
    private final zzfz.zza zza;

    public zza(zzfz.zza loggerSettings) {
      this.zza = loggerSettings;
    }
  }
}
