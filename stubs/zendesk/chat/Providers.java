// Stand-in for Zendesk Chat's Providers (com.zendesk:chat, not served).
package zendesk.chat;

public class Providers {

  private final ProfileProvider profileProvider = new ProfileProvider();

  Providers() {
  }

  public ProfileProvider profileProvider() {
    return profileProvider;
  }
}
