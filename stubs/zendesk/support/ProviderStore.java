// Stand-in for Zendesk Support's ProviderStore (com.zendesk:support, not served).
package zendesk.support;

public class ProviderStore {

  private final RequestProvider requestProvider = new RequestProvider();

  ProviderStore() {
  }

  public RequestProvider requestProvider() {
    return requestProvider;
  }
}
