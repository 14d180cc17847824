// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): null checks.
package com.google.android.gms.internal.mlkit_naturallanguage;

public final class zzm {

  private zzm() {
  }

  /** Returns the reference, or throws NullPointerException when it is null. */
  public static <T> T zza(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }
}
