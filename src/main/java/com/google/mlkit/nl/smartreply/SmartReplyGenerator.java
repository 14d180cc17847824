package com.google.mlkit.nl.smartreply;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.tasks.Task;

import java.io.Closeable;
import java.util.List;

/**
 * A client for generating smart reply suggestions for a given conversation. It processes chat
 * messages or text snippets and produces a list of contextually-relevant reply suggestions.
 *
 * <p>It does NOT help a user compose a message and does NOT provide a list of auto-completions for
 * a given user input.
 *
 * <p>To obtain an instance of this interface, call {@link SmartReply#getClient}.
 *
 * <p>A sample usage of this class is as follows:
 *
 * <pre class="prettyprint">{@code
 * // Fetch conversational messages from the user.
 * TextMessage localUserMessage = TextMessage.createForLocalUser(
 *     "heading home", System.currentTimeMillis());
 * TextMessage remoteUserMessage = TextMessage.createForRemoteUser(
 *     "Want to grab lunch?", System.currentTimeMillis(), remoteUserId);
 * // Create Smart Reply Generator
 * SmartReplyGenerator generator = SmartReply.getClient();
 * Task<SmartReplySuggestionResult> task =
 *     generator.suggestReplies(Arrays.asList(localUserMessage, remoteUserMessage))
 * // Add a listener to the SmartReplySuggestionResult task.
 * .addOnSuccessListener(
 *     new OnSuccessListener<SmartReplySuggestionResult>() {
 *       @Override
 *       public void onSuccess(SmartReplySuggestionResult result) {
 *         // Use Smart Reply suggestions.
 *       }
 *     }
 * );
 * }</pre>
 */
public interface SmartReplyGenerator extends LifecycleObserver, Closeable {

  /**
   * Tries to suggest reply candidates for a list of chat {@link TextMessage} s.
   *
   * <p>Throws if the input is empty or if the messages are not in chronological order.
   *
   * @param conversation chat {@link TextMessage} s in chronological order, where first message is
   *     the oldest one.
   * @return the task which will asynchronously process the conversation to generate suggestions and
   *     indicate the status (failed/successful).
   */
  @NonNull
  Task<SmartReplySuggestionResult> suggestReplies(
      @NonNull List<TextMessage> conversation);

  /**
   * Closes this client instance, frees resources and removes associated models from cache if it is
   * unpinned.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  @Override
  void close();
}
