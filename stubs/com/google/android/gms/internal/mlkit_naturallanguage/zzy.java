// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): an immutable map that keeps its insertion order.
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class zzy<K, V> extends AbstractMap<K, V> {

  private static final zzy<Object, Object> zza = new zzy<>(Collections.emptyMap());

  private final Map<K, V> zzb;

  zzy(Map<K, V> entries) {
    zzb = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
  }

  /** The empty map. */
  @SuppressWarnings("unchecked")
  public static <K, V> zzy<K, V> zza() {
    return (zzy<K, V>) zza;
  }

  @Override
  public V get(Object key) {
    return zzb.get(key);
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    return zzb.entrySet();
  }
}
