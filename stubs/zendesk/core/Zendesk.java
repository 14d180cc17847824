// Stand-in for Zendesk's core Zendesk singleton (com.zendesk:core, not served). No help desk
// behind it: init records the account settings and counts as initialised when the Zendesk URL is
// an https URL and the application and client ids are set, as the SDK requires; the identity set
// here is shown on the stand-in's request and chat screens.
package zendesk.core;

import android.content.Context;

import com.zendesk.logger.Logger;

public enum Zendesk {
  INSTANCE;

  private boolean initialized;
  private Identity identity;

  public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
    initialized = zendeskUrl != null && zendeskUrl.startsWith("https://")
        && applicationId != null && !applicationId.isEmpty()
        && oauthClientId != null && !oauthClientId.isEmpty();
    Logger.d("Zendesk", "init " + zendeskUrl + " initialized=" + initialized);
  }

  public boolean isInitialized() {
    return initialized;
  }

  public void setIdentity(Identity identity) {
    this.identity = identity;
  }

  public Identity getIdentity() {
    return identity;
  }
}
