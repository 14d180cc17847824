/*
 * Declares the smart reply components for the component framework: a SmartReplyModelMap built from
 * the app Context, zzhb and zzfz, and a SmartReplyGeneratorImpl.Factory built from that map, zzfz
 * and an ExecutorSelector. Because the factory lists the map as a required dependency, the
 * container resolves the map first and hands its instance to the factory.
 */
package com.google.mlkit.nl.smartreply.component;

import android.content.Context;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.internal.mlkit_naturallanguage.zzfw;
import com.google.android.gms.internal.mlkit_naturallanguage.zzfx;
import com.google.android.gms.internal.mlkit_naturallanguage.zzfz;
import com.google.android.gms.internal.mlkit_naturallanguage.zzgg;
import com.google.android.gms.internal.mlkit_naturallanguage.zzhb;
import com.google.android.gms.internal.mlkit_naturallanguage.zzu;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.nl.smartreply.SmartReplyGeneratorImpl;
import com.google.mlkit.nl.smartreply.api.SmartReplyModel;

import java.util.List;

@KeepForSdk
/** Registrar for smart reply. */
public class SmartReplyComponentRegistrar implements ComponentRegistrar {
  @Override
  public List<Component<?>> getComponents() {
    // Each container.get in a factory must match one of that component's Dependency.required
    // entries, so the two lists have to change together.
    Component<SmartReplyModel.SmartReplyModelMap> model =
        Component.builder(SmartReplyModel.SmartReplyModelMap.class)
        .add(Dependency.required(Context.class))
        .add(Dependency.required(zzhb.class))
        .add(Dependency.required(zzfz.class))
        .factory(
            container ->
                new SmartReplyModel.SmartReplyModelMap(
                    container.get(Context.class),
                    container.get(zzhb.class),
                    container.get(zzfz.class)))
        .build();

    Component<SmartReplyGeneratorImpl.Factory> generator =
        Component.builder(SmartReplyGeneratorImpl.Factory.class)
        .add(Dependency.required(SmartReplyModel.SmartReplyModelMap.class))
        .add(Dependency.required(zzfz.class))
        .add(Dependency.required(ExecutorSelector.class))
        .factory(
            container ->
                new SmartReplyGeneratorImpl.Factory(
                    container.get(SmartReplyModel.SmartReplyModelMap.class),
                    container.get(zzfz.class),
                    container.get(ExecutorSelector.class)))
        .build();

    // Besides the two components built here, the returned list carries four prebuilt components
    // taken from static fields of zzfz, zzgg, zzfx and zzfw.
    return zzu.zza(
        model,
        generator,
      zzfz.zza,
      zzgg.zza,
        zzfx.zza,
        zzfw.zza);
  }
}
