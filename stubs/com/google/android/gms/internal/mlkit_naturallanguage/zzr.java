// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): base of the collection builders.
package com.google.android.gms.internal.mlkit_naturallanguage;

public abstract class zzr<E> {

  zzr() {
  }

  /** Adds an element. */
  public abstract zzr<E> zza(E element);
}
