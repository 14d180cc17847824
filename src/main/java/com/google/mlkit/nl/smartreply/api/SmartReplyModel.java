/*
 * Wraps an on-device reply predictor in the ModelResource lifecycle: load creates a
 * HobbesPredictorModel on first use and loads it, suggest forwards the conversation and options to
 * it, and release unloads and drops it so the next load starts from a new instance.
 * SmartReplyModelMap builds one SmartReplyModel per string key from a shared context, zzhb and
 * zzfz.
 */
package com.google.mlkit.nl.smartreply.api;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.mlkit_naturallanguage.zzfz;
import com.google.android.gms.internal.mlkit_naturallanguage.zzhb;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.LazyInstanceMap;
import com.google.mlkit.common.sdkinternal.ModelResource;
import com.google.mlkit.nl.smartreply.jni.HobbesPredictorModel;
import com.google.mlkit.nl.smartreply.jni.PredictorModel;

import java.util.List;

/**
 * The wrapper class of smart reply inference model loading and invocation.
 */
public final class SmartReplyModel extends ModelResource {
  private final Context context;

  private final zzhb remoteConfig;

  private final zzfz metricLogger;

  /**
   * Null before the first load and after release; suggest needs it set.
   */
  @Nullable private PredictorModel model;

  public SmartReplyModel(
      Context context,
      zzhb remoteConfig,
      zzfz metricLogger,
      String modelPath) {
    this.context = context;
    this.remoteConfig = remoteConfig;
    this.metricLogger = metricLogger;
  }

  @Override
  public final void load() throws MlKitException {
    if (model == null) {
      model = new HobbesPredictorModel(context, remoteConfig, metricLogger);
    }
    // Runs on every load, so a predictor that was unloaded is loaded again; a false result becomes
    // an INTERNAL MlKitException.
    if (!model.load()) {
      throw new MlKitException("Error loading SmartReply model", MlKitException.INTERNAL);
    }
  }

  @Override
  public final void release() {
    if (model == null) {
      return;
    }
    model.unload();
    model = null;
  }

  public final SmartReplyResultNative suggest(
      List<ReplyContextElementNative> messagesFromLatestToOldest, SmartReplyOptions options) {
    // Throws IllegalStateException when called before load or after release.
    Preconditions.checkState(model != null);
    return model.suggest(messagesFromLatestToOldest, options);
  }

  public static class SmartReplyModelMap extends LazyInstanceMap<String, SmartReplyModel> {
    private final Context context;

    private final zzhb remoteConfig;

    private final zzfz metricLogger;

    public SmartReplyModelMap(
        Context context, zzhb remoteConfig, zzfz metricLogger) {
      this.context = context;
      this.remoteConfig = remoteConfig;
      this.metricLogger = metricLogger;
    }

    /**
     * Called by the lazy map with the key passed through as modelPath.
     */
    @Override
    protected SmartReplyModel create(String modelPath) {
      return new SmartReplyModel(context, remoteConfig, metricLogger, modelPath);
    }
  }
}
