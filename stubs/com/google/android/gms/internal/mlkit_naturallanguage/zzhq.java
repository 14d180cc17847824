// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): retries with exponential backoff: up to three attempts, waiting one and
// then two seconds between them.
package com.google.android.gms.internal.mlkit_naturallanguage;

final class zzhq {

  private static final zzhu zza = Thread::sleep;

  private zzhq() {
  }

  /** Whether one of the attempts succeeded. */
  static boolean zza(zzhr attempt) throws zzhj, InterruptedException {
    long waitMs = 1000L;
    for (int i = 1; ; i++) {
      if (attempt.zza()) {
        return true;
      }
      if (i == 3) {
        return false;
      }
      zza.zza(waitMs);
      waitMs *= 2;
    }
  }
}
