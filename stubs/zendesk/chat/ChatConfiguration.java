// Stand-in for Zendesk Chat's ChatConfiguration (com.zendesk:chat, not served): the pre-chat form
// fields and the transcript / agent availability switches of the chat screen.
package zendesk.chat;

import zendesk.configurations.Configuration;

public class ChatConfiguration implements Configuration {

  private final PreChatFormFieldStatus nameFieldStatus;
  private final PreChatFormFieldStatus emailFieldStatus;
  private final PreChatFormFieldStatus phoneFieldStatus;
  private final boolean transcriptEnabled;
  private final boolean agentAvailabilityEnabled;

  private ChatConfiguration(Builder builder) {
    nameFieldStatus = builder.nameFieldStatus;
    emailFieldStatus = builder.emailFieldStatus;
    phoneFieldStatus = builder.phoneFieldStatus;
    transcriptEnabled = builder.transcriptEnabled;
    agentAvailabilityEnabled = builder.agentAvailabilityEnabled;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PreChatFormFieldStatus getNameFieldStatus() {
    return nameFieldStatus;
  }

  public PreChatFormFieldStatus getEmailFieldStatus() {
    return emailFieldStatus;
  }

  public PreChatFormFieldStatus getPhoneFieldStatus() {
    return phoneFieldStatus;
  }

  public boolean isAgentAvailabilityEnabled() {
    return agentAvailabilityEnabled;
  }

  public static class Builder {
    private PreChatFormFieldStatus nameFieldStatus = PreChatFormFieldStatus.OPTIONAL;
    private PreChatFormFieldStatus emailFieldStatus = PreChatFormFieldStatus.OPTIONAL;
    private PreChatFormFieldStatus phoneFieldStatus = PreChatFormFieldStatus.OPTIONAL;
    private boolean transcriptEnabled = true;
    private boolean agentAvailabilityEnabled = true;

    public Builder withNameFieldStatus(PreChatFormFieldStatus status) {
      nameFieldStatus = status;
      return this;
    }

    public Builder withEmailFieldStatus(PreChatFormFieldStatus status) {
      emailFieldStatus = status;
      return this;
    }

    public Builder withPhoneFieldStatus(PreChatFormFieldStatus status) {
      phoneFieldStatus = status;
      return this;
    }

    public Builder withTranscriptEnabled(boolean enabled) {
      transcriptEnabled = enabled;
      return this;
    }

    public Builder withAgentAvailabilityEnabled(boolean enabled) {
      agentAvailabilityEnabled = enabled;
      return this;
    }

    public ChatConfiguration build() {
      return new ChatConfiguration(this);
    }
  }
}
