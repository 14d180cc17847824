/*
 * Carries a call-state update whose Type is fixed at construction, while the public descriptive
 * fields are filled in afterwards; resume starts true and answer starts false unless changed.
 */
package com.belronia.android.event;

public class TwilioCallEvent {

  public enum Type {
    EVENT,

    JOIN,
    CONNECT,
    CONNECTED,
    RECONNECTING,
    RECONNECTED,
    END,
  }

  public final Type type;
  public String name;
  public String contact;
  public String conferenceName;
  public String callId;
  public String number;
  public boolean resume = true;
  public boolean answer = false;

  public TwilioCallEvent(Type type) {
    this.type = type;
  }

  @Override
  public String toString() {
    // Null string fields print as 'null' inside the quotes.
    return "TwilioCallEvent{" +
        "type=" + type +
        ", name='" + name + '\'' +
        ", contact='" + contact + '\'' +
        ", conferenceName='" + conferenceName + '\'' +
        ", callId='" + callId + '\'' +
        ", number='" + number + '\'' +
        ", resume=" + resume +
        ", answer=" + answer +
        '}';
  }
}
