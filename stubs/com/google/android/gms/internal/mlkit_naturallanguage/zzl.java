// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): string helpers.
package com.google.android.gms.internal.mlkit_naturallanguage;

import androidx.annotation.Nullable;

public final class zzl {

  private zzl() {
  }

  /** Returns the string, or "" when it is null. */
  public static String zza(@Nullable String string) {
    return string == null ? "" : string;
  }
}
