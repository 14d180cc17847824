// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): an iterator over the bytes of a zzid.
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.util.Iterator;

interface zzim extends Iterator<Byte> {

  /** The next byte, unboxed. */
  byte zza();
}
