// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the component that provides the logger settings (zzfz.zza).
package com.google.android.gms.internal.mlkit_naturallanguage;

import com.google.firebase.components.Component;

public final class zzgg {

  public static final Component<?> zza =
      Component.builder(zzfz.zza.class).factory(container -> new zzfz.zza()).build();

  private zzgg() {
  }
}
