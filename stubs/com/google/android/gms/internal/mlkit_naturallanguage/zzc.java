// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): builds toString() texts of the form Name{key=value, ...}.
package com.google.android.gms.internal.mlkit_naturallanguage;

import androidx.annotation.Nullable;

import java.util.Arrays;

public final class zzc {

  private final StringBuilder zza;
  private boolean zzb;

  private zzc(Object instance) {
    zza = new StringBuilder(instance.getClass().getSimpleName()).append('{');
  }

  public static zzc zza(Object instance) {
    return new zzc(instance);
  }

  /** Adds name=value; arrays are shown with their elements. */
  public final zzc zza(String name, @Nullable Object value) {
    if (zzb) {
      zza.append(", ");
    }
    zzb = true;
    String text = Arrays.deepToString(new Object[] {value});
    zza.append(name).append('=').append(text, 1, text.length() - 1);
    return this;
  }

  @Override
  public final String toString() {
    return zza.toString() + '}';
  }
}
