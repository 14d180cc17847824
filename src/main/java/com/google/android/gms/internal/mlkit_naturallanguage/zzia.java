package com.google.android.gms.internal.mlkit_naturallanguage;

/** Base for {@link zzkv} implementations; subclasses are expected to implement {@link #clone()}. */
public abstract class zzia implements zzkv {
    private boolean zza = true;
    private int zzb = -1;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // zza() always throws, so cloning fails with UnsupportedOperationException unless a
        // subclass overrides this.
        return zza();
    }

    @Override
    public final zzkv zza() {
        throw new UnsupportedOperationException("clone() should be implemented by subclasses.");
    }
}
