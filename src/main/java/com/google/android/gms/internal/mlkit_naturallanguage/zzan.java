/*
 * Weak reference to a Throwable that can serve as a hash-map key. Its hash is the referent's
 * identity hash, captured at construction, so it stays stable after the referent is collected. The
 * reference is registered with the given queue so it can be found once it is cleared.
 */
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Objects;

final class zzan extends WeakReference<Throwable> {
    private final int zza;

    public zzan(Throwable th, ReferenceQueue<Throwable> referenceQueue) {
        super(th, referenceQueue);
        Objects.requireNonNull(th, "The referent cannot be null");
        this.zza = System.identityHashCode(th);
    }

    @Override
    public final boolean equals(Object obj) {
        // The exact class check means subclass instances never compare equal to this one.
        if (obj != null && obj.getClass() == zzan.class) {
            if (this == obj) {
                return true;
            }
            zzan other = (zzan) obj;
            // Once a reference is cleared, get() returns null, so it can match only another
            // cleared reference with the same stored hash, never a live one.
            if (this.zza == other.zza && get() == other.get()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.zza;
    }
}
