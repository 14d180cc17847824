// Stand-in for Zendesk Support's RequestActivity (com.zendesk:support, not served): a plain
// "contact us" screen with the subject, a message field and the attached files; Send keeps the
// request in the RequestProvider stand-in (shown by RequestListActivity) and closes the screen.
// The app's manifest must declare it: <activity android:name="zendesk.support.request.RequestActivity"/>
package zendesk.support.request;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.StandInScreen;
import zendesk.core.Zendesk;
import zendesk.support.ProviderStore;
import zendesk.support.Support;

public class RequestActivity extends StandInScreen {

  static final String EXTRA_SUBJECT = "zendesk.support.request.extra_subject";
  static final String EXTRA_TAGS = "zendesk.support.request.extra_tags";
  static final String EXTRA_FILES = "zendesk.support.request.extra_files";
  static final String EXTRA_CUSTOM_FIELDS = "zendesk.support.request.extra_custom_fields";

  public static RequestUiConfig.Builder builder() {
    return new RequestUiConfig.Builder();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView title = new TextView(this);
    title.setText("Contact us");
    title.setTextSize(22);
    content.addView(title);

    String subject = getIntent().getStringExtra(EXTRA_SUBJECT);
    Identity identity = Zendesk.INSTANCE.getIdentity();
    StringBuilder details = new StringBuilder();
    if (subject != null) {
      details.append("Subject: ").append(subject).append('\n');
    }
    if (identity instanceof AnonymousIdentity && ((AnonymousIdentity) identity).getEmail() != null) {
      details.append("Reply to: ").append(((AnonymousIdentity) identity).getEmail()).append('\n');
    }
    ArrayList<String> files = getIntent().getStringArrayListExtra(EXTRA_FILES);
    if (files != null) {
      for (String file : files) {
        details.append("Attachment: ").append(new File(file).getName()).append('\n');
      }
    }
    TextView detailsView = new TextView(this);
    detailsView.setText(details.toString().trim());
    content.addView(detailsView);

    EditText message = new EditText(this);
    message.setHint("How can we help you?");
    message.setMinLines(4);
    content.addView(message);

    Button send = new Button(this);
    send.setText("Send");
    send.setOnClickListener(v -> {
      String text = message.getText().toString().trim();
      if (text.isEmpty()) {
        message.setError("Please describe your request");
        return;
      }
      ProviderStore providers = Support.INSTANCE.provider();
      if (providers == null) {
        Toast.makeText(this, "Support is not available", Toast.LENGTH_LONG).show();
        return;
      }
      providers.requestProvider().addRequest(subject, text,
          getIntent().getStringArrayListExtra(EXTRA_TAGS),
          getIntent().getStringArrayListExtra(EXTRA_CUSTOM_FIELDS));
      Toast.makeText(this, "Request sent", Toast.LENGTH_SHORT).show();
      finish();
    });
    content.addView(send);
  }
}
