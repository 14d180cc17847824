package com.google.mlkit.nl.smartreply;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.mlkit_naturallanguage.zzc;
import com.google.android.gms.internal.mlkit_naturallanguage.zzu;
import com.google.mlkit.nl.smartreply.api.SmartReplyNative;
import com.google.mlkit.nl.smartreply.api.SmartReplyResultNative;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A Smart Reply result containing suggestions. */
public class SmartReplySuggestionResult {

  /** Status: suggestions were generated. */
  public static final int STATUS_SUCCESS = 0;

  /** Status: the conversation's language is not supported. */
  public static final int STATUS_NOT_SUPPORTED_LANGUAGE = 1;

  // The status code for this smart reply result: 0 success, 1 unsupported language, 2 no reply.
  private final int status;

  // List of suggestions for the input chat messages.
  private final List<SmartReplySuggestion> suggestions;

  /**
   * Suggestions are kept only when the model status is 0. The status is then 0 if any suggestions
   * exist and 2 if not, so model statuses 1 to 3 all become 2. A null reply array behaves like an
   * empty one.
   */
  SmartReplySuggestionResult(
      @NonNull SmartReplyResultNative result) {
    List<SmartReplySuggestion> replySuggestions = new ArrayList<>();
    int status = result.zza();
    if (status == 0) {
      SmartReplyNative[] replies = result.zzb();
      if (replies == null) {
        this.suggestions = Collections.unmodifiableList(replySuggestions);
        this.status = this.suggestions.isEmpty()
                ? 2 : 0;
        result.zza();
        return;
      }
      
      for (SmartReplyNative reply : replies) {
        replySuggestions.add(
                new SmartReplySuggestion(reply));
      }
    }
    // Unmodifiable, so callers cannot change the result.
    this.suggestions = Collections.unmodifiableList(replySuggestions);
    this.status = this.suggestions.isEmpty()
            ? 2 : 0;
    result.zza();
    return;
  }

  // Creates a result without suggestions whose status is always 1 (unsupported language).
  SmartReplySuggestionResult(int status) {
    this.status = 1;
    this.suggestions = zzu.zzf();
  }

  /**
   * Returns the status associated with this SmartReplySuggestionResult: 0 on success, 1 when the
   * language is not supported and 2 when no reply could be generated.
   */
  public int getStatus() {
    return status;
  }

  /** Returns the suggestions for the input chat messages. */
  @NonNull
  public List<SmartReplySuggestion> getSuggestions() {
    return suggestions;
  }

  /* Returns a string representation of the item. */
  @Override
  public String toString() {
    return zzc.zza(this)
        .zza("suggestions",  suggestions.toArray() )
        .toString();
  }
}
