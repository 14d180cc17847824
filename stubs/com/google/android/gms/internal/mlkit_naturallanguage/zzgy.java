// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): a remote config fetch response: the config values and when they were
// fetched.
package com.google.android.gms.internal.mlkit_naturallanguage;

import org.json.JSONObject;

import java.util.Date;

final class zzgy {

  private final JSONObject zza;
  private final Date zzb;

  zzgy(JSONObject config, Date fetchTime) {
    this.zza = config;
    this.zzb = fetchTime;
  }

  /** The config values. */
  final JSONObject zza() {
    return zza;
  }

  /** The fetch time. */
  final Date zzb() {
    return zzb;
  }
}
