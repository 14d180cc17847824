// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the component that provides the remote config options (zzgn), read
// from the app's Firebase resources.
package com.google.android.gms.internal.mlkit_naturallanguage;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public final class zzgv {

  public static final Component<?> zza =
      Component.builder(zzgn.class)
          .add(Dependency.required(Context.class))
          .factory(container -> zzgn.zza(container.get(Context.class)))
          .build();

  private zzgv() {
  }
}
