// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the builder of an immutable list (zzu).
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.util.ArrayList;
import java.util.List;

public final class zzt<E> extends zzr<E> {

  private final List<Object> zza = new ArrayList<>();

  zzt() {
  }

  @Override
  public final zzt<E> zza(E element) {
    zza.add(zzm.zza(element));
    return this;
  }

  /** Adds all the elements. */
  public final zzt<E> zza(Iterable<? extends E> elements) {
    for (E element : elements) {
      zza(element);
    }
    return this;
  }

  /** Builds the list. */
  public final zzu<E> zza() {
    return zzu.zza(zza.toArray());
  }
}
