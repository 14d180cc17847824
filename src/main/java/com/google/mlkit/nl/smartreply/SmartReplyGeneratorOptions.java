package com.google.mlkit.nl.smartreply;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Executor;

/** Options for configuring the SmartReplyGenerator. */
public class SmartReplyGeneratorOptions {

  @Nullable
  private final String language=null;
  @Nullable private final Executor executor;

  /** Builder class for constructing {@link SmartReplyGeneratorOptions} instances. */
  public static class Builder {

    @Nullable private Executor executor;

    /** Creates a new builder for {@link SmartReplyGeneratorOptions}. */
    public Builder() {}

    /** Builds the {@link SmartReplyGeneratorOptions}. */
    @NonNull
    public SmartReplyGeneratorOptions build() {
      return new SmartReplyGeneratorOptions(null, executor);
    }
  }

  /**
   * Returns the language code for the language that smart reply must use.
   *
   * @return Language code.
   */
  @Nullable
  public final String getLanguage() {
    return language;
  }

  /** Returns the specified {@link Executor} or null when not specified. */
  @Nullable
  public final Executor getExecutor() {
    // Null when none was set; Factory then leaves the choice to ExecutorSelector.
    return executor;
  }

  /**
   * Returns a supported language for smart reply that can generate contextually-relevant reply
   * suggestions for conversations in the specified language.
   *
   * @param languageCode Language code to determine whether it is supported for smart reply.
   */
  @Nullable
  public static String getSupportedLanguage(@NonNull String languageCode) {
    // Case-sensitive prefix match. "en-GB" gives "en", while "EN" and "fr" give null. A null code
    // throws NullPointerException.
    return languageCode.startsWith("en") ? "en" : null;
  }

  /* Private: Used to build an instance of {@link SmartReplyGeneratorOptions}. */
  private SmartReplyGeneratorOptions(@Nullable String language, @Nullable Executor executor) {
    this.executor = executor;
  }

  /** The default options, used by {@link SmartReply#getClient()}. */
  static final SmartReplyGeneratorOptions defaultOptions = new Builder().build();
}
