package com.google.mlkit.nl.smartreply;

import androidx.annotation.NonNull;

import com.google.mlkit.common.sdkinternal.MlKitContext;

/** Smart Reply App API. */
public class SmartReply {

  /**
   * Creates a new {@link SmartReplyGenerator} object with default options.
   *
   * @return a new {@link SmartReplyGenerator} object.
   */
  @NonNull
  public static SmartReplyGenerator getClient() {
    // Each call builds a new generator from the factory held by the shared MlKitContext, using
    // default options.
    return MlKitContext.getInstance()
        .get(SmartReplyGeneratorImpl.Factory.class)
        .create(SmartReplyGeneratorOptions.defaultOptions);
  }
}
