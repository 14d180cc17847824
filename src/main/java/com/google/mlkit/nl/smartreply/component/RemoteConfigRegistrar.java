/*
 * Supplies components to the component framework: a list seeded with zzgv.zza and zzhb.zza, plus a
 * component of type zzgr.zza whose factory builds it from the container's required zzfz.zza.
 */
package com.google.mlkit.nl.smartreply.component;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.internal.mlkit_naturallanguage.zzfz;
import com.google.android.gms.internal.mlkit_naturallanguage.zzgr;
import com.google.android.gms.internal.mlkit_naturallanguage.zzgv;
import com.google.android.gms.internal.mlkit_naturallanguage.zzhb;
import com.google.android.gms.internal.mlkit_naturallanguage.zzr;
import com.google.android.gms.internal.mlkit_naturallanguage.zzt;
import com.google.android.gms.internal.mlkit_naturallanguage.zzu;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;

import java.util.List;

@KeepForSdk
/** Registrar for remote config client. */
public class RemoteConfigRegistrar implements ComponentRegistrar {
  @Override
  public List<Component<?>> getComponents() {
    // The zzu builder receives the two prebuilt entries first; the locally built component is
    // appended next, and the final zza() call yields the list.
    zzr listBuilder = (zzt) ((zzt) zzu.zzg().zza(zzgv.zza)).zza(zzhb.zza);
    return ((zzt) listBuilder.zza(
            Component.builder(zzgr.zza.class)
                .add(Dependency.required(zzfz.zza.class))
                .factory(container -> new zzgr.zza(container.get(zzfz.zza.class)))
                .build()))
        .zza();
  }
}
