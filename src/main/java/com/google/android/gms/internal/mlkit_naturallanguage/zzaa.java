/*
 * Abstract set base that adds Set equality and hashing on top of zzp and delegates both to zzaf.
 * It also keeps a lazily built zzu of its elements. zze returns that zzu, which zzf builds once
 * from toArray() and stores in a field, so later calls reuse the same instance. Subclasses can
 * override zzf or zze to supply the zzu another way.
 */
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.util.Iterator;
import java.util.Set;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public abstract class zzaa<E> extends zzp<E> implements Set<E> {
    @NullableDecl
    private transient zzu<E> zza;

    zzaa() {
    }

    @Override
    public boolean equals(@NullableDecl Object obj) {
        if (obj == this) {
            return true;
        }
        return zzaf.zza(this, obj);
    }

    @Override
    public int hashCode() {
        return zzaf.zza(this);
    }

    @Override
    public Iterator iterator() {
        return zza();
    }

    @Override
    public zzu<E> zze() {
        zzu<E> cached = this.zza;
        if (cached != null) {
            return cached;
        }
        zzu<E> created = zzf();
        this.zza = created;
        return created;
    }

    zzu<E> zzf() {
        return zzu.zza(toArray());
    }
}
