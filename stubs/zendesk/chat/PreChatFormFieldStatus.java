// Stand-in for Zendesk Chat's PreChatFormFieldStatus (com.zendesk:chat, not served): whether the
// pre-chat form asks for a field.
package zendesk.chat;

public enum PreChatFormFieldStatus {
  REQUIRED,
  OPTIONAL,
  HIDDEN
}
