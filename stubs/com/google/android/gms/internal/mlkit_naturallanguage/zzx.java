// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the builder of an immutable map (zzy); a later value for a key replaces
// the earlier one.
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.util.LinkedHashMap;
import java.util.Map;

public final class zzx<K, V> {

  private final Map<K, V> zza = new LinkedHashMap<>();

  public final zzx<K, V> zza(K key, V value) {
    zza.put(key, value);
    return this;
  }

  public final zzy<K, V> zza() {
    return new zzy<>(zza);
  }
}
