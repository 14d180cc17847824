/*
 * Runs reply prediction through a native model loaded from the hobbes.tflite asset, with regex
 * blacklists that can be replaced at runtime. The constructor registers default blacklist patterns
 * with zzhb and starts a fetch; on success the current values are pushed into the native model.
 * load maps the model file, creates the native handle and applies the same values, so whichever of
 * fetch and load finishes second finds the model loaded. load, unload, blacklist updates and
 * prediction are each synchronized on this instance.
 */
package com.google.mlkit.nl.smartreply.jni;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

import com.google.android.gms.internal.mlkit_naturallanguage.zzaq;
import com.google.android.gms.internal.mlkit_naturallanguage.zzbf;
import com.google.android.gms.internal.mlkit_naturallanguage.zzfz;
import com.google.android.gms.internal.mlkit_naturallanguage.zzhb;
import com.google.android.gms.internal.mlkit_naturallanguage.zzx;
import com.google.android.gms.internal.mlkit_naturallanguage.zzy;
import com.google.mlkit.nl.smartreply.api.ReplyContextElementNative;
import com.google.mlkit.nl.smartreply.api.SmartReplyOptions;
import com.google.mlkit.nl.smartreply.api.SmartReplyResultNative;

import java.io.IOException;
import java.util.List;

public final class HobbesPredictorModel extends PredictorModel {
  private final zzhb remoteConfig;
  private final zzfz metricLogger;
  private final PredictorJni predictor;

  /**
   * Defaults for three keys, each one comma-joined string of regexes: input patterns, an empty
   * context list and output patterns. Read as a full match, the word patterns accept "Thanks man!"
   * (man, then "!", then end) but not "manage" or "human", because the word needs a boundary
   * before it and punctuation followed by the end or whitespace after it.
   */
  @VisibleForTesting
  private static final zzy<String, String> blacklistConfig = new zzx<String, String>()
      .zza(
            "nl_smartreply_input_regex_blacklist",
            TextUtils.join(
                ",",
                new String[] {
                  // Amber alerts.
                  "(?i).*amber alert.*",

                  // URLs.
                  "(?i).*http.*|.*www.*",
                }))
      .zza("nl_smartreply_context_regex_blacklist", "")
      .zza(
            "nl_smartreply_output_regex_blacklist",
            TextUtils.join(
                ",",
                new String[] {
                  "(?i)lmao",
                  "(?i)you welcome!",
                  "(?i)Love you to :\\)",

                  // Emojis.
                  "\uD83D\uDE18", // face throwing a kiss.
                  "\uD83D\uDE19", // kissing face with smiling eyes.
                  "\uD83D\uDE1A", // kissing face with closed eyes.
                  "\uD83D\uDC8D", // ring.

                  "(?i)i'm good and you",

                  "(?i).*(\\b)man\\pP*($|\\s.*)",
                  "(?i).*(\\b)woman\\pP*($|\\s.*)",
                  "(?i).*(\\b)men\\pP*($|\\s.*)",
                  "(?i).*(\\b)women\\pP*($|\\s.*)",
                  "(?i).*(\\b)boy\\pP*($|\\s.*)",
                  "(?i).*(\\b)girl\\pP*($|\\s.*)",
                  "(?i).*(\\b)babe\\pP*($|\\s.*)",
                  "(?i).*(\\b)baby\\pP*($|\\s.*)",
                  "(?i).*(\\b)sir\\pP*($|\\s.*)",
                }))
      .zza();

  public HobbesPredictorModel(
      Context context, zzhb remoteConfig, zzfz metricLogger) {
    super(context);
    predictor = new PredictorJni(context);
    this.remoteConfig = remoteConfig;
    remoteConfig.zza(blacklistConfig);
    // On success the listener re-reads the config before refreshing; a failure is only logged.
    remoteConfig
        .zza(86400L)
        .addOnSuccessListener(
            aVoid -> {
              this.remoteConfig.zza();
              refreshBlacklists();
            })
        .addOnFailureListener(e -> Log.e("PredictorModelHobbes", "Couldn't fetch config", e));
    this.metricLogger = metricLogger;
  }

  private final synchronized void updateBlacklists(
      String inputRegexPatterns, String contextRegexPatterns, String outputRegexPatterns) {
    final int status =
        predictor.setBlacklists(
            modelPtr, inputRegexPatterns, contextRegexPatterns, outputRegexPatterns);
    // The native status code is passed to zzfz inside a supplier, tagged with the blacklist-update
    // event.
    metricLogger.zza(
        () -> zzaq.zzad.zzb().zza(zzaq.zzbc.zza().zzb(status)),
        zzbf.ON_DEVICE_SMART_REPLY_BLACKLIST_UPDATE);
  }

  private final void refreshBlacklists() {
    // Skipped before load, since setBlacklists needs a live modelPtr; load calls this again once
    // the handle exists.
    if (!isLoaded()) {
      return;
    }
    String inputRegexPatterns = remoteConfig.zza("nl_smartreply_input_regex_blacklist");
    String contextRegexPatterns = remoteConfig.zza("nl_smartreply_context_regex_blacklist");
    String outputRegexPatterns = remoteConfig.zza("nl_smartreply_output_regex_blacklist");
    updateBlacklists(inputRegexPatterns, contextRegexPatterns, outputRegexPatterns);
  }

  @Override
  public final synchronized void unload() {
    super.unload();
    logger.v("unload");
    // Checked after super.unload and before modelPtr is zeroed, because isLoaded reads modelPtr;
    // the buffer is dropped only after the native model is destroyed.
    if (isLoaded()) {
      predictor.destroy(modelPtr);
    }
    modelPtr = 0;
    buffer = null;
  }

  @Override
  public final boolean load() {
    synchronized(this) {
      logger.v("load");
      // A repeated load keeps the existing native handle.
      if (isLoaded()) {
        return true;
      }
      modelPtr = 0;
      try {
        buffer = loadModelFile("hobbes.tflite");
        // init returns 0 when the native library or the sensitive filter cannot load; then load
        // reports false and refreshBlacklists does nothing.
        modelPtr = predictor.init(buffer);
        refreshBlacklists();
      } catch (IOException e) {
        logger.e("Fail to load model", e);
      }
      // An IOException from mapping the asset also ends here with modelPtr still 0.
      return modelPtr != 0;
    }
  }

  @Override
  public final SmartReplyResultNative suggest(
          List<ReplyContextElementNative> messagesFromLatestToOldest, SmartReplyOptions options) {
    logger.v("suggest");
    return suggestInternal(messagesFromLatestToOldest, options.maxReplies);
  }

  private final synchronized SmartReplyResultNative suggestInternal(
      List<ReplyContextElementNative> messagesFromLatestToOldest, int numReplies) {
    if (!isLoaded()) {
      logger.e("Suggest is called with not initialized JNI");
      // Callers get an empty result instead of an exception when the model is not loaded; the same
      // happens when the native call returns null.
      return new SmartReplyResultNative();
    }
    SmartReplyResultNative result =
        predictor.predict(modelPtr, messagesFromLatestToOldest, numReplies);
    if (result == null) {
      result = new SmartReplyResultNative();
    }
    return result;
  }
}
