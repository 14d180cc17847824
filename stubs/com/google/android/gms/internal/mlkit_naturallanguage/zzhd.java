// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the background step of a remote config fetch: loads the saved config
// or fetches a new one (zzhb.zza(Date, long, zzgs)).
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.util.Date;
import java.util.concurrent.Callable;

final class zzhd implements Callable<zzy> {

  private final zzhb zza;
  private final Date zzb;
  private final long zzc;
  private final zzgs zzd;

  zzhd(zzhb client, Date now, long cacheExpirationTime, zzgs trace) {
    this.zza = client;
    this.zzb = now;
    this.zzc = cacheExpirationTime;
    this.zzd = trace;
  }

  @Override
  public final zzy call() throws Exception {
    return zza.zza(zzb, zzc, zzd);
  }
}
