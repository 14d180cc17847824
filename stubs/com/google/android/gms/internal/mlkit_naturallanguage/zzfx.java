// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): a component the smart-reply registrar lists; nothing here asks for it.
package com.google.android.gms.internal.mlkit_naturallanguage;

import com.google.firebase.components.Component;

public final class zzfx {

  public static final Component<?> zza =
      Component.builder(zzfx.class).factory(container -> new zzfx()).build();
}
