// Stand-in for FirebaseUI Auth's sign-in screens (KickoffActivity of firebase-ui-auth, not
// served): a plain screen with an email / phone number field and one button per provider given to
// the sign-in intent. A button signs that user into the FirebaseAuth stand-in (whose ID token is
// "stub-id-token:<phone number or uid>") and finishes with RESULT_OK and an IdpResponse; leaving
// with Back gives RESULT_CANCELED without a response, as FirebaseUI does.
// The app's manifest must declare it: <activity android:name="com.firebase.ui.auth.KickoffActivity"/>
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class KickoffActivity extends Activity {

  static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.extra_providers";
  static final String EXTRA_LOGO = "com.firebase.ui.auth.extra_logo";
  static final String EXTRA_THEME = "com.firebase.ui.auth.extra_theme";
  static final String EXTRA_TOS_URL = "com.firebase.ui.auth.extra_tos_url";
  static final String EXTRA_PRIVACY_URL = "com.firebase.ui.auth.extra_privacy_url";

  private EditText identifierView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    int theme = intent.getIntExtra(EXTRA_THEME, 0);
    if (theme != 0) {
      setTheme(theme);
    }
    super.onCreate(savedInstanceState);

    int padding = Math.round(24 * getResources().getDisplayMetrics().density);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(padding, padding, padding, padding);

    int logo = intent.getIntExtra(EXTRA_LOGO, 0);
    if (logo != 0) {
      ImageView logoView = new ImageView(this);
      logoView.setImageResource(logo);
      logoView.setAdjustViewBounds(true);
      logoView.setMaxHeight(padding * 5);
      content.addView(logoView);
    }

    TextView title = new TextView(this);
    title.setText("Sign in");
    title.setTextSize(22);
    content.addView(title);

    identifierView = new EditText(this);
    identifierView.setHint("Email or phone number");
    identifierView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    content.addView(identifierView);

    ArrayList<String> providers = intent.getStringArrayListExtra(EXTRA_PROVIDERS);
    if (providers == null || providers.isEmpty()) {
      providers = new ArrayList<>();
      providers.add(AuthUI.EMAIL_PROVIDER);
    }
    for (String provider : providers) {
      Button button = new Button(this);
      button.setText("Sign in with " + providerName(provider));
      button.setTag(provider);
      button.setOnClickListener(v -> signIn((String) v.getTag()));
      content.addView(button);
    }

    String tos = intent.getStringExtra(EXTRA_TOS_URL);
    String privacy = intent.getStringExtra(EXTRA_PRIVACY_URL);
    if (tos != null || privacy != null) {
      TextView terms = new TextView(this);
      terms.setText("By continuing you accept the Terms of Service (" + tos + ") and the Privacy Policy ("
          + privacy + ").");
      content.addView(terms);
    }

    ScrollView scroll = new ScrollView(this);
    scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(scroll);
  }

  private static String providerName(String provider) {
    switch (provider) {
      case AuthUI.GOOGLE_PROVIDER:
        return "Google";
      case AuthUI.FACEBOOK_PROVIDER:
        return "Facebook";
      default:
        return "email";
    }
  }

  /**
   * A phone number or an email address identifies the user (the same one gives the same uid);
   * Google and Facebook also sign in without one, as a new account. Email sign-in needs one.
   */
  private void signIn(String provider) {
    String identifier = identifierView.getText().toString().trim();
    String phone = null;
    if (identifier.matches("\\+?[0-9][0-9 ()-]{4,}")) {
      phone = (identifier.startsWith("+") ? "+" : "") + identifier.replaceAll("[^0-9]", "");
    } else if (!identifier.contains("@")
        && (!identifier.isEmpty() || AuthUI.EMAIL_PROVIDER.equals(provider))) {
      identifierView.setError("Enter an email address or a phone number");
      return;
    }
    String uid = identifier.isEmpty()
        ? UUID.randomUUID().toString().replace("-", "").substring(0, 28)
        : UUID.nameUUIDFromBytes((provider + ":" + identifier).getBytes(StandardCharsets.UTF_8))
            .toString().replace("-", "").substring(0, 28);
    FirebaseAuth.getInstance().signInStubUser(uid, provider, phone);
    setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_PROVIDER, provider));
    finish();
  }
}
