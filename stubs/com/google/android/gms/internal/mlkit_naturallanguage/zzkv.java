// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): a proto message builder.
package com.google.android.gms.internal.mlkit_naturallanguage;

public interface zzkv {

  /** A copy of this builder. */
  zzkv zza();
}
