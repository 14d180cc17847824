// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): base of the immutable collections.
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.util.AbstractCollection;

public abstract class zzp<E> extends AbstractCollection<E> {

  zzp() {
  }

  /** The iterator. */
  public abstract zzai<E> zza();

  /** The elements as an immutable list. */
  public zzu<E> zze() {
    return zzu.zza(toArray());
  }

  /** Copies the elements into dst from offset on; returns the offset after them. */
  int zza(Object[] dst, int offset) {
    for (E element : this) {
      dst[offset++] = element;
    }
    return offset;
  }
}
