// Stand-in for Zendesk Chat's Chat singleton (com.zendesk:chat, not served). No chat service
// behind it: init counts as done when an account key is given, and its providers (the visitor's
// profile) are only handed out then, as in the SDK. The chat screen is the stand-in's
// zendesk.messaging.MessagingActivity, which finds no agent online.
package zendesk.chat;

import android.content.Context;

public enum Chat {
  INSTANCE;

  private final Providers providers = new Providers();
  private boolean initialized;

  public void init(Context context, String accountKey, String applicationId) {
    initialized = accountKey != null && !accountKey.isEmpty();
  }

  /** The providers, or null before a successful init. */
  public Providers providers() {
    return initialized ? providers : null;
  }
}
