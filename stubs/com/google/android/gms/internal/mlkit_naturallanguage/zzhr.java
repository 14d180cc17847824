// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): one attempt of a retried call.
package com.google.android.gms.internal.mlkit_naturallanguage;

interface zzhr {

  /** Makes the attempt; false when it failed and may be retried. */
  boolean zza() throws zzhj;
}
