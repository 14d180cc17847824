// Stand-in for Zendesk Messaging's Engine (com.zendesk:messaging, not served): a conversation
// backend the messaging screen can use (the stand-in has only the Chat one).
package zendesk.messaging;

import java.io.Serializable;

public interface Engine extends Serializable {

  /** Name shown at the top of the conversation. */
  String getName();
}
