package com.google.mlkit.nl.smartreply.api;

import com.google.android.apps.common.proguard.UsedByNative;

/**
 * Data class for a message in a conversation
 *
 * This class is used by model to generate suggestions.
 */
@UsedByNative("predictor_jni.cc")
public class ReplyContextElementNative {

  /**
   * Both fields are final and are read by native code through the getters below, so an element
   * never changes after build().
   */
  private final String text;
  private final int userId;

  private ReplyContextElementNative(String text, long timestamp, final int userId) {
    this.text = text;
    this.userId = userId;
  }

  /**
   * Returns the text of a conversation message.
   *
   * @return String
   */
  @UsedByNative("predictor_jni.cc")
  public String getText() {
    return text;
  }

  /**
   * Returns the user id of a conversation message.
   *
   * @return int
   */
  @UsedByNative("predictor_jni.cc")
  public int getUserId() {
    return userId;
  }

  /** The builder to create a reply. */
  public static final class Builder {
    /**
     * Defaults used when a setter is not called: text stays null and userId is 1.
     */
    private String text;
    private long timestamp = 0L;
    private int userId = 1;

    /**
     * Sets the text of a conversation message.
     *
     * @param text String
     * @return The builder, for chaining.
     */
    public final Builder setText(String text) {
      this.text = text;
      return this;
    }

    /**
     * Sets the timestamp of a conversation message.
     *
     * @param timestamp long
     * @return The builder, for chaining.
     */
    public final Builder setTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    /**
     * Sets the user id of a conversation message.
     *
     * @param userId int
     * @return The builder, for chaining.
     */
    public final Builder setUserId(int userId) {
      this.userId = userId;
      return this;
    }

    /** Builds the reply. */
    public final ReplyContextElementNative build() {
      // Each call makes a new element from the builder's current values, so one builder can
      // produce several elements.
      return new ReplyContextElementNative(text, timestamp, userId);
    }
  }
}
