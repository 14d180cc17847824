// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply): the
// options a suggest call passes to the predictor (built by zze).
package com.google.mlkit.nl.smartreply.api;

public final class SmartReplyOptions {

  /** The most replies the predictor may return. */
  public final int maxReplies;

  SmartReplyOptions(int maxReplies) {
    this.maxReplies = maxReplies;
  }
}
