// Stand-in for Zendesk Messaging's MessagingActivity (com.zendesk:messaging, not served): a plain
// chat screen. With a ChatConfiguration it first asks for the pre-chat fields it marks REQUIRED
// or OPTIONAL that the visitor's profile lacks; then each message the user sends is added to the
// conversation, and, there being no chat service, the answer is that no agent is online and the
// message is kept for a reply by email.
// The app's manifest must declare it: <activity android:name="zendesk.messaging.MessagingActivity"/>
package zendesk.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.chat.ProfileProvider;
import zendesk.chat.Providers;
import zendesk.chat.VisitorInfo;
import zendesk.configurations.Configuration;
import zendesk.core.StandInScreen;

public class MessagingActivity extends StandInScreen {

  private static final String EXTRA_ENGINES = "zendesk.messaging.extra_engines";
  private static final String EXTRA_CONFIGURATIONS = "zendesk.messaging.extra_configurations";
  private static final String NO_AGENT_ONLINE = "No agent is online right now. Leave a message and we"
      + " will reply by email.";
  private static final String NO_AGENT = "No agent is online right now. We keep your message and"
      + " will reply by email.";

  /** The conversation of this process, kept while the app runs. */
  private static final List<String> TRANSCRIPT = new ArrayList<>();

  private LinearLayout messages;

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private final ArrayList<Engine> engines = new ArrayList<>();

    Builder() {
    }

    public Builder withEngines(Engine... engines) {
      this.engines.addAll(Arrays.asList(engines));
      return this;
    }

    /** Opens the chat screen; from a context that is no activity, in a new task. */
    public void show(Context context, Configuration... configurations) {
      Intent intent = new Intent(context, MessagingActivity.class)
          .putExtra(EXTRA_ENGINES, engines)
          .putExtra(EXTRA_CONFIGURATIONS, new ArrayList<>(Arrays.asList(configurations)));
      StandInScreen.open(context, intent);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    TextView title = new TextView(this);
    title.setText(engineName());
    title.setTextSize(22);
    content.addView(title);

    ChatConfiguration configuration = chatConfiguration();
    Providers providers = Chat.INSTANCE.providers();
    ProfileProvider profile = providers == null ? null : providers.profileProvider();
    VisitorInfo visitor = profile == null ? null : profile.getVisitorInfo();
    if (configuration != null && profile != null && needsPreChatForm(configuration, visitor)) {
      showPreChatForm(configuration, profile, visitor);
    } else {
      showConversation(configuration);
    }
  }

  private String engineName() {
    Object engines = getIntent().getSerializableExtra(EXTRA_ENGINES);
    if (engines instanceof List && !((List<?>) engines).isEmpty()) {
      return ((Engine) ((List<?>) engines).get(0)).getName();
    }
    return "Messaging";
  }

  private ChatConfiguration chatConfiguration() {
    Object configurations = getIntent().getSerializableExtra(EXTRA_CONFIGURATIONS);
    if (configurations instanceof List) {
      for (Object configuration : (List<?>) configurations) {
        if (configuration instanceof ChatConfiguration) {
          return (ChatConfiguration) configuration;
        }
      }
    }
    return null;
  }

  private static boolean missing(PreChatFormFieldStatus status, String value) {
    return status != PreChatFormFieldStatus.HIDDEN && (value == null || value.isEmpty());
  }

  private static boolean needsPreChatForm(ChatConfiguration configuration, VisitorInfo visitor) {
    return missing(configuration.getNameFieldStatus(), visitor == null ? null : visitor.getName())
        || missing(configuration.getEmailFieldStatus(), visitor == null ? null : visitor.getEmail())
        || missing(configuration.getPhoneFieldStatus(), visitor == null ? null : visitor.getPhoneNumber());
  }

  private EditText addField(String hint, PreChatFormFieldStatus status, String value, int inputType) {
    EditText field = new EditText(this);
    field.setHint(status == PreChatFormFieldStatus.REQUIRED ? hint + " (required)" : hint);
    field.setInputType(inputType);
    field.setText(value);
    if (status != PreChatFormFieldStatus.HIDDEN) {
      content.addView(field);
    }
    return field;
  }

  private void showPreChatForm(ChatConfiguration configuration, ProfileProvider profile, VisitorInfo visitor) {
    EditText name = addField("Name", configuration.getNameFieldStatus(),
        visitor == null ? null : visitor.getName(), InputType.TYPE_CLASS_TEXT);
    EditText email = addField("Email", configuration.getEmailFieldStatus(),
        visitor == null ? null : visitor.getEmail(),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    EditText phone = addField("Phone number", configuration.getPhoneFieldStatus(),
        visitor == null ? null : visitor.getPhoneNumber(), InputType.TYPE_CLASS_PHONE);
    Button start = new Button(this);
    start.setText("Start chat");
    start.setOnClickListener(v -> {
      boolean complete = checkRequired(name, configuration.getNameFieldStatus())
          & checkRequired(email, configuration.getEmailFieldStatus())
          & checkRequired(phone, configuration.getPhoneFieldStatus());
      if (!complete) {
        return;
      }
      profile.setVisitorInfo(VisitorInfo.builder()
          .withName(name.getText().toString().trim())
          .withEmail(email.getText().toString().trim())
          .withPhoneNumber(phone.getText().toString().trim())
          .build(), null);
      content.removeViews(1, content.getChildCount() - 1);
      showConversation(configuration);
    });
    content.addView(start);
  }

  private static boolean checkRequired(EditText field, PreChatFormFieldStatus status) {
    if (status == PreChatFormFieldStatus.REQUIRED && field.getText().toString().trim().isEmpty()) {
      field.setError("Required");
      return false;
    }
    return true;
  }

  /** With agent availability on, the screen says at once that no agent is online. */
  private void showConversation(ChatConfiguration configuration) {
    if (configuration == null || configuration.isAgentAvailabilityEnabled()) {
      TextView availability = new TextView(this);
      availability.setText(NO_AGENT_ONLINE);
      content.addView(availability);
    }
    messages = new LinearLayout(this);
    messages.setOrientation(LinearLayout.VERTICAL);
    content.addView(messages);
    synchronized (TRANSCRIPT) {
      for (String line : TRANSCRIPT) {
        addLine(line);
      }
    }
    EditText input = new EditText(this);
    input.setHint("Type a message");
    content.addView(input);
    Button send = new Button(this);
    send.setText("Send");
    send.setOnClickListener(v -> {
      String text = input.getText().toString().trim();
      if (text.isEmpty()) {
        return;
      }
      input.setText("");
      record("You: " + text);
      record(NO_AGENT);
    });
    content.addView(send);
  }

  private void record(String line) {
    synchronized (TRANSCRIPT) {
      TRANSCRIPT.add(line);
    }
    addLine(line);
  }

  private void addLine(String line) {
    TextView view = new TextView(this);
    view.setText(line);
    messages.addView(view);
  }
}
