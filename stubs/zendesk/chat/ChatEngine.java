// Stand-in for Zendesk Chat's ChatEngine (com.zendesk:chat, not served): the Chat conversation
// backend for the messaging screen.
package zendesk.chat;

import zendesk.messaging.Engine;

public final class ChatEngine implements Engine {

  private ChatEngine() {
  }

  public static Engine engine() {
    return new ChatEngine();
  }

  @Override
  public String getName() {
    return "Chat";
  }
}
