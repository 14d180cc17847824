// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the executor that runs continuations directly on the completing thread.
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.util.concurrent.Executor;

public final class zzaj {

  private static final Executor zza = Runnable::run;

  private zzaj() {
  }

  public static Executor zza() {
    return zza;
  }
}
