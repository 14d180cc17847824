package com.google.mlkit.nl.smartreply;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;

import java.util.UUID;

/** Input text message from a conversation. */
public final class TextMessage {
    private final String text;
    private final long timestampMillis;
    private final String userId;
    private final boolean isLocal;

    private TextMessage(String text, long timestampMillis, String userId, boolean isLocal) {
        this.text = text;
        // The timestamp is not checked here. suggestReplies enforces order, but only for the
        // newest ten messages.
        this.timestampMillis = timestampMillis;
        // Both creators pass through here, so a null or empty remote userId throws. The text is
        // not checked.
        this.userId = Preconditions.checkNotEmpty(userId, "Please provide non-empty userId");
        this.isLocal = isLocal;
    }

    /**
     * Create a locally written (by SmartReply app user) text message from a conversation.
     *
     * @param text Text written by the local user
     * @param timestampMillis Timestamp in milliseconds since the epoch when the text was written
     * @return TextMessage local text message
     */
    @NonNull
    public static TextMessage createForLocalUser(@NonNull String text, long timestampMillis) {
        // All local messages share one id. The generator tells them apart by isLocal, not by this
        // id.
        return new TextMessage(text, timestampMillis, localUserId, true);
    }

    /**
     * Create a remotely written (by someone else other than the SmartReply app user) text message
     * from a conversation.
     *
     * @param text Text written by the remote user
     * @param timestampMillis Timestamp in milliseconds since the epoch when the text was written
     * @param userId The unique id of the remote user.
     * @return TextMessage remote text message
     */
    @NonNull
    public static TextMessage createForRemoteUser(
            @NonNull String text, long timestampMillis, @NonNull String userId) {
        return new TextMessage(text, timestampMillis, userId, false);
    }

    /**
     * Get the content of the text message.
     */
    public final String getText() {
        return this.text;
    }

    /**
     * Get the time when the message was written.
     */
    public final long getTimestampMillis() {
        return this.timestampMillis;
    }

    /**
     * The id of the user who wrote the text message (as previously received at creation time).
     */
    public final String getUserId() {
        return this.userId;
    }

    /**
     * Whether this text message was authored from this device or not.
     */
    public final boolean isLocal() {
        return this.isLocal;
    }

    /**
     * A random UUID made once when the class loads, so it differs between runs and is never empty.
     */
    private static final String localUserId = UUID.randomUUID().toString();
}
