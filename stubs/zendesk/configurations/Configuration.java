// Stand-in for Zendesk's Configuration (com.zendesk:messaging, not served): settings handed to a
// Zendesk screen when it is shown.
package zendesk.configurations;

import java.io.Serializable;

public interface Configuration extends Serializable {
}
