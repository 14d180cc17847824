/*
 * Turns a chronological list of chat messages into smart reply suggestions. suggestReplies walks
 * at most the ten newest messages backwards, checks their order, maps remote user ids to small
 * integers, turns timestamps into ages relative to now and joins the texts. It then uses the
 * forced language or runs language identification on the joined text and maps the result to a
 * supported model language. suggestWithClient fetches that language's model from the shared map,
 * pins it, runs suggest on the executor after loading, and SuggestionContinuation turns the native
 * result into a public result while logging metrics. The cancellation token source is the shared
 * open/closed state: close cancels it, unpins the models and closes the language identifier, after
 * which suggestReplies refuses to run.
 */
package com.google.mlkit.nl.smartreply;

import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.common.internal.GmsLogger;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.internal.mlkit_naturallanguage.zzaj;
import com.google.android.gms.internal.mlkit_naturallanguage.zzaq;
import com.google.android.gms.internal.mlkit_naturallanguage.zzbb;
import com.google.android.gms.internal.mlkit_naturallanguage.zzbf;
import com.google.android.gms.internal.mlkit_naturallanguage.zzfz;
import com.google.android.gms.internal.mlkit_naturallanguage.zzm;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.smartreply.api.ReplyContextElementNative;
import com.google.mlkit.nl.smartreply.api.SmartReplyModel;
import com.google.mlkit.nl.smartreply.api.SmartReplyResultNative;
import com.google.mlkit.nl.smartreply.api.zze;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/** Implementation of the Smart Reply API. */
public class SmartReplyGeneratorImpl implements SmartReplyGenerator {

  /**
   * One logger for all instances; every message below is tagged "SmartReply".
   */
  private static final GmsLogger logger = new GmsLogger("SmartReply", "");
  /**
   * Language tag to model map handed in by the Factory, so generators made by one Factory look up
   * models in the same map.
   */
  private final SmartReplyModel.SmartReplyModelMap clientCache;
  private final LanguageIdentifier languageIdentifier;
  private final zzfz metricsLogger;
  private final Executor executor;
  /**
   * Serves as the closed flag: once cancelled, suggestReplies throws and close returns early. Its
   * token is also handed to callAfterLoad.
   */
  private final CancellationTokenSource cancellationTokenSource;
  // The language of the on-device models, set when force language is chosen.
  @Nullable
  private final String forcedLanguage;
  /**
   * Models this generator has pinned; being a set, a model is pinned at most once per generator,
   * and close unpins exactly these.
   */
  private final Set<SmartReplyModel> pinnedClients;

  SmartReplyGeneratorImpl(
      final SmartReplyModel.SmartReplyModelMap clientFactory,
      final LanguageIdentifier languageIdentifier,
      zzfz metricsLogger,
      @Nullable String forcedLanguage,
      Executor executor) {
    this.clientCache = clientFactory;
    this.forcedLanguage = forcedLanguage;
    this.languageIdentifier = languageIdentifier;
    this.metricsLogger = metricsLogger;
    this.executor = executor;
    // A fresh, uncancelled source, so a new generator starts open.
    this.cancellationTokenSource = new CancellationTokenSource();
    this.pinnedClients = new HashSet<>();
    // A creation event is logged once per generator, at construction.
    metricsLogger.zza(
        zzaq.zzad.zzb().zza(true)
            .zza(zzaq.zzbc.zzb()),
        zzbf.ON_DEVICE_SMART_REPLY_CREATE);
  }

  @Override
  @NonNull
  public Task<SmartReplySuggestionResult> suggestReplies(
      @NonNull List<TextMessage> conversation) {
    // Ensures we don't leak models.
    Preconditions.checkState(
        !cancellationTokenSource.getToken().isCancellationRequested(),
        "SmartReplyClient has been closed.");

    // elapsedRealtime is monotonic, so the latency logged later is unaffected by wall-clock
    // changes.
    final long startMs = SystemClock.elapsedRealtime();
    Preconditions.checkNotNull(conversation);
    // An empty list fails here with IllegalArgumentException, before any work is done.
    Preconditions.checkArgument(
        conversation.iterator().hasNext(), "Please provide a non-empty list of text message inputs");

    zzm.zza(conversation);
    List<TextMessage> liveConversation;
    if (conversation instanceof Collection) {
      // Snapshot into an ArrayList so the walk below runs on a fixed list whose ListIterator can
      // start at the end.
      liveConversation = new ArrayList<>(conversation);
    } else {
      Iterator<TextMessage> messageIt = conversation.iterator();
      liveConversation = new ArrayList<>();
      zzm.zza(liveConversation);
      zzm.zza(messageIt);
      while (messageIt.hasNext()) {
        liveConversation.add(messageIt.next());
      }
    }
    // Process in reverse chronological order.
    ListIterator<TextMessage> conversationIt =
        liveConversation.listIterator(liveConversation.size());
    // Null means no message has been seen yet, so the newest message is not compared with
    // anything.
    Long lastTimestamp = null;
    // Concatenated message text used for language detection.
    StringBuilder contextSb = new StringBuilder();
    // Fetch conversational messages from the user in the reverse order and normalize the timestamp.
    List<ReplyContextElementNative> normalizedConversation = new ArrayList<>();
    Map<String, Integer> userIdsFingerprint = new HashMap<>();
    int userIdorder = 1;
    // Newest to oldest, stopping after ten kept messages. With 15 messages, the 5 oldest are never
    // read, so their order is never checked either.
    while (conversationIt.hasPrevious() && normalizedConversation.size() < 10) {
      TextMessage nextMessage = conversationIt.previous();
      long nextTimestamp = nextMessage.getTimestampMillis();
      if (lastTimestamp != null) {
        // Walking backwards, each earlier message must not be newer than the one after it. Equal
        // timestamps pass; otherwise IllegalArgumentException.
        Preconditions.checkArgument(
            nextTimestamp <= lastTimestamp, "Please sort text messages in chronological order");
      }
      lastTimestamp = nextTimestamp;
      final int userid;
      // localUserId is always 0.
      if (!nextMessage.isLocal()) {
        // Remote ids are numbered 1, 2, 3... in order of first appearance counting from the newest
        // message. Newest from "b", then "a", then "b" gives b=1, a=2. Local messages get 0, so
        // they never share a number with a remote user.
        if (!userIdsFingerprint.containsKey(nextMessage.getUserId())) {
          userIdsFingerprint.put(nextMessage.getUserId(), userIdorder++);
        }
        userid = userIdsFingerprint.get(nextMessage.getUserId());
      } else {
        userid = 0;
      }
      // Find the timestamp difference in milliseconds.
      long offsetMillis = DefaultClock.getInstance().currentTimeMillis() - nextMessage.getTimestampMillis();

      ReplyContextElementNative.Builder currentEntry = new ReplyContextElementNative.Builder();
      currentEntry.setText(nextMessage.getText());
      currentEntry.setTimestamp(offsetMillis);
      currentEntry.setUserId(userid);
      normalizedConversation.add(currentEntry.build());
      // Texts are joined with single spaces, newest first: messages "lunch?" then "ok" in
      // chronological order produce "ok lunch?".
      if (contextSb.length() > 0) {
        contextSb.append(" ");
      }
      contextSb.append(nextMessage.getText());
    }
    // Restores oldest-first order for the model; the joined text for language detection stays
    // newest first.
    Collections.reverse(normalizedConversation);

    Pair<List<ReplyContextElementNative>, String> conversationPackage =
        new Pair<>(normalizedConversation, contextSb.toString());
    List<ReplyContextElementNative> smartReplyConversation = conversationPackage.first;

    // With a forced language, identification is skipped and the tag goes straight to the model
    // without passing getSupportedLanguage.
    final String locallang = forcedLanguage;
    if (locallang != null) {
      return suggestWithClient(smartReplyConversation, locallang, startMs);
    }

    String languageId = conversationPackage.second;

    // Otherwise the language is identified asynchronously, and the continuation below chooses
    // between cancellation, failure, an unsupported-language result and a real suggestion.
    return languageIdentifier
        .identifyLanguage(languageId)
        .continueWithTask(
            zzaj.zza(),
            (languageIdTask) -> {
              // Cancellation is passed through as a cancelled task, with no metrics logged.
              if (languageIdTask.isCanceled()) {
                return Tasks.forCanceled();
              } else if (!languageIdTask.isSuccessful()) {
                logger.w(
                    "SmartReply",
                    "Failed to identify the language for the conversation");
                // No model has been touched yet, so coldStart is null, which logFailureMetrics
                // records as false.
                logFailureMetrics(
                    metricsLogger,
                    zzbb.SMART_REPLY_LANG_ID_DETECTAION_FAILURE, null);
                return Tasks.forException(
                    new MlKitException(
                        "Failed to generate smart reply",
                        MlKitException.INTERNAL,
                        languageIdTask.getException()));
              }
              String lang = languageIdTask.getResult();
              logger.i("SmartReply", "Identified language as: ".concat(String.valueOf(lang)));
              // Only tags starting with "en" map to a model language: "en-US" gives "en", "fr"
              // gives null.
              String generatorLang = SmartReplyGeneratorOptions.getSupportedLanguage(lang);
              // An unsupported language is not a failure: the task succeeds with a status-1 result
              // and zero candidates are logged.
              if (generatorLang == null) {
                logDetectMetrics(
                    metricsLogger,
                    SystemClock.elapsedRealtime() - startMs,
                    zzaq.zzbc.zzb
                        .STATUS_NOT_SUPPORTED_LANGUAGE,
                    0,
                    null);
                // Status 1: the language is not supported.
                return Tasks.forResult(
                    new SmartReplySuggestionResult(1));
              }
              return suggestWithClient(smartReplyConversation, generatorLang, startMs);
            });
  }

  /**
   * Gets the smart reply model for the given {@code lang} from the cache, pins it and issues the
   * suggest task on the executor once the model is loaded.
   *
   * @param lang Language tag of the conversation.
   * @param startMs The time of generation request.
   * @return A task of the smart reply suggestion result.
   */
  private final Task<SmartReplySuggestionResult> suggestWithClient(List<ReplyContextElementNative> smartReplyConversation, String lang, final long startMs) {
    // Called from suggestReplies either directly or from the language-identification continuation;
    // lang must be a key the model map accepts.
    SmartReplyModel smartReplyModel = clientCache.get(lang);
    // Pin the client for as long as the client is here.
    if (pinnedClients.add(smartReplyModel)) {
      smartReplyModel.pin();
    }
    Preconditions.checkState(smartReplyModel != null, "SmartReplyClient has been closed.");
    // Captured before loading starts, so it is true when this request is the one that has to load
    // the model.
    boolean coldStart = !smartReplyModel.isLoaded();
    // Suggest runs on the executor after the model loads. The failure listener is attached after
    // onSuccessTask, so it logs UNKNOWN_ERROR for failures from either stage, including the
    // null-result failure of SuggestionContinuation.
    return smartReplyModel
        .callAfterLoad(
            executor,
            () ->
                smartReplyModel.suggest(smartReplyConversation, new zze().zza()),
            cancellationTokenSource.getToken())
        .onSuccessTask(
            zzaj.zza(),
                new SuggestionContinuation(metricsLogger, startMs, coldStart)
        )
        .addOnFailureListener(
            (e) ->
                logFailureMetrics(
                    metricsLogger,
                    zzbb.UNKNOWN_ERROR, Boolean.valueOf(coldStart)));
  }

  /**
   * Carries the start time and coldStart of one request into the success step. It maps the native
   * status to a metrics status, while the public status is worked out separately by
   * SmartReplySuggestionResult.
   */
  private final static class SuggestionContinuation implements SuccessContinuation<SmartReplyResultNative, SmartReplySuggestionResult> {
    private final zzfz metricsLogger;
    private final long startTimeMillis;
    private final boolean coldStart;

    SuggestionContinuation(zzfz metricsLogger, long startTimeMillis, boolean coldStart) {
      this.metricsLogger = metricsLogger;
      this.startTimeMillis = startTimeMillis;
      this.coldStart = coldStart;
    }

    @Override
    @NonNull
    public final Task<SmartReplySuggestionResult> then(@Nullable SmartReplyResultNative result) throws Exception {
      // A null native result becomes a failed task with INTERNAL, which also triggers the failure
      // logging in suggestWithClient.
      if (result == null) {
        return Tasks.forException(
            new MlKitException("Failed to generate smart reply", MlKitException.INTERNAL));
      } else {
        SmartReplySuggestionResult results = new SmartReplySuggestionResult(result);
        int modelStatus = result.zza();
        zzaq.zzbc.zzb status;
        // Codes 0 to 3 each have their own metrics status, and any other code counts as an
        // internal error. A sensitive-topic code 1 still yields a result, with no suggestions.
        switch (modelStatus) {
          case 0:
            status = zzaq.zzbc.zzb.NO_ERROR;
            break;
          case 1:
            status = zzaq.zzbc.zzb.STATUS_SENSITIVE_TOPIC;
            logger.i("SmartReply", "Not passing Expander filter");
            break;
          case 2:
            status = zzaq.zzbc.zzb.STATUS_QUALITY_THRESHOLDED;
            logger.i("SmartReply", "No good answers");
            break;
          case 3:
            status = zzaq.zzbc.zzb.STATUS_INTERNAL_ERROR;
            logger.w("SmartReply", "Engine error");
            break;
          default:
            status = zzaq.zzbc.zzb.STATUS_INTERNAL_ERROR;
            logger.w("SmartReply", "Engine unknown error");
        }

        // Latency runs from the start of suggestReplies, so it includes language identification
        // and model loading.
        logDetectMetrics(metricsLogger, SystemClock.elapsedRealtime() - startTimeMillis, status, results.getSuggestions().size(), this.coldStart);
        return Tasks.forResult(results);
      }
    }
  }

  /**
   * Can be called more than once: after the first call the token is cancelled and later calls
   * return here.
   */
  @Override
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void close() {
    if (cancellationTokenSource.getToken().isCancellationRequested()) {
      return;
    }
    // Unpins on the executor every model this generator pinned; the set itself is not cleared.
    for (SmartReplyModel client : pinnedClients) {
      client.unpin(executor);
    }
    // Cancelled after unpinning; from here on suggestReplies fails its checkState with
    // IllegalStateException.
    cancellationTokenSource.cancel();
    // Each generator gets its own identifier from Factory.create, so closing it here affects only
    // this generator.
    languageIdentifier.close();
  }


  /** Creates the {@link SmartReplyGenerator} instance with the provided options. */
  public static class Factory {

    private final SmartReplyModel.SmartReplyModelMap clientFactory;
    private final zzfz metricsLogger;
    private final ExecutorSelector executorSelector;

    public Factory(
        SmartReplyModel.SmartReplyModelMap clientFactory,
        zzfz metricsLogger,
        ExecutorSelector executorSelector) {
      this.clientFactory = clientFactory;
      this.metricsLogger = metricsLogger;
      this.executorSelector = executorSelector;
    }

    /**
     * The selector resolves the options' executor, which is null when unspecified, and language
     * identification is given the same executor. The forced language also comes from the options.
     */
    public final SmartReplyGenerator create(SmartReplyGeneratorOptions smartReplyGeneratorOptions) {
      Executor usedExecutor = executorSelector.getExecutorToUse(smartReplyGeneratorOptions.getExecutor());
      SmartReplyModel.SmartReplyModelMap clientMap = clientFactory;
      LanguageIdentificationOptions.Builder builder = new LanguageIdentificationOptions.Builder();
      builder.setExecutor(usedExecutor);
      LanguageIdentifier languageId = LanguageIdentification.getClient(builder.build());
      zzfz metrics = metricsLogger;
      String language = smartReplyGeneratorOptions.getLanguage();
      return new SmartReplyGeneratorImpl(clientMap, languageId, metrics, language, usedExecutor);
    }
  }

  /**
   * Log detection attempt to metrics for smart reply on device API.
   *
   * @param latencyMs Total detection latency in MS.
   */
  private static void logDetectMetrics(
      final zzfz metricsLogger,
      final long latencyMs,
      final zzaq.zzbc.zzb status,
      final int numCandidates,
      @Nullable final Boolean coldStart) {
    // The entry always records NO_ERROR; failures go through logFailureMetrics instead. coldStart
    // is set only when known, so it is left unset for unsupported languages.
    zzaq.zzaf.zza detectLogEntry = zzaq.zzaf.zza()
        .zza(latencyMs)
        .zza(zzbb.NO_ERROR)
        .zzb(true)
        .zzc(true);
    if (coldStart != null) {
      detectLogEntry.zza(coldStart.booleanValue());
    }

    // The event is built inside a lambda handed to metricsLogger, together with the status and the
    // candidate count.
    metricsLogger.zza(
        () ->
            zzaq.zzad.zzb().zza(true)
                    .zza((zzaq.zzbc) zzaq.zzbc.zza().zza(detectLogEntry)
                            .zza(status)
                            .zza(numCandidates)
                    .zzh()),
        zzbf.ON_DEVICE_SMART_REPLY_DETECT);
  }

  /**
   * Log detection errors to metrics for smart reply on device API.
   *
   * @param error Error type.
   */
  private static void logFailureMetrics(
      final zzfz metricsLogger,
      final zzbb error,
      @Nullable final Boolean coldStart) {
    // The failure event carries the error type and coldStart, with false when coldStart is
    // unknown.
    metricsLogger.zza(
        () -> zzaq.zzad.zzb().zza(true)
                .zza(zzaq.zzbc.zza().zza(zzaq.zzaf.zza()
                        .zza(error)
                        .zza(coldStart == null ? false : coldStart.booleanValue()))),
        zzbf.ON_DEVICE_SMART_REPLY_DETECT);
  }
}
