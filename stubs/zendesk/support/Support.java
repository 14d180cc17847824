// Stand-in for Zendesk Support's Support singleton (com.zendesk:support, not served): initialised
// when Zendesk is; its providers are only handed out then, as in the SDK.
package zendesk.support;

import zendesk.core.Zendesk;

public enum Support {
  INSTANCE;

  private final ProviderStore providerStore = new ProviderStore();
  private boolean initialized;

  public void init(Zendesk zendesk) {
    initialized = zendesk.isInitialized();
  }

  public boolean isInitialized() {
    return initialized;
  }

  /** The providers, or null before a successful init. */
  public ProviderStore provider() {
    return initialized ? providerStore : null;
  }
}
