/*
 * Set view over the keys of a zzy map. Size and membership are answered by the map, while
 * iteration and array copying go through the zzu key list given to the constructor. For these to
 * agree, the caller must pass a list that holds exactly the map's keys.
 */
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.util.Iterator;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

final class zzad<K> extends zzaa<K> {
    private final transient zzy<K, ?> zza;
    private final transient zzu<K> zzb;

    zzad(zzy<K, ?> map, zzu<K> list) {
        this.zza = map;
        this.zzb = list;
    }

    @Override
    public final boolean contains(@NullableDecl Object key) {
        // A key counts as present only when the map returns a non-null value for it, so a lookup
        // that yields null is treated as absent.
        return this.zza.get(key) != null;
    }

    @Override
    public final Iterator iterator() {
        return zza();
    }

    @Override
    public final int size() {
        return this.zza.size();
    }

    @Override
    public final zzai<K> zza() {
        return (zzai) zze().iterator();
    }

    @Override
    public final zzu<K> zze() {
        // Overrides zzaa's lazy cache: the list from the constructor is returned directly, so
        // zzaa's build through zzf is bypassed here.
        return this.zzb;
    }

    @Override
    final int zza(Object[] objArr, int i) {
        return zze().zza(objArr, i);
    }
}
