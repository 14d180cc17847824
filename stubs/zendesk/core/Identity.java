// Stand-in for Zendesk's Identity (com.zendesk:core, not served): who the app's user is to Zendesk.
package zendesk.core;

public interface Identity {
}
