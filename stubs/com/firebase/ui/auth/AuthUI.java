// Stand-in for FirebaseUI Auth's AuthUI (com.firebaseui:firebase-ui-auth, not served; it needs
// firebase-auth, also not served). There is no sign-in service: the sign-in intent opens the
// stand-in's plain screen KickoffActivity, which signs the user into the FirebaseAuth stand-in and
// returns RESULT_OK with an IdpResponse.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.stub.StubApp;

import java.util.ArrayList;
import java.util.List;

public final class AuthUI {

  public static final String EMAIL_PROVIDER = "password";
  public static final String GOOGLE_PROVIDER = "google.com";
  public static final String FACEBOOK_PROVIDER = "facebook.com";

  private static AuthUI instance;

  private AuthUI() {
  }

  public static synchronized AuthUI getInstance() {
    if (instance == null) {
      instance = new AuthUI();
    }
    return instance;
  }

  public Task<Void> signOut(Context context) {
    FirebaseAuth.getInstance().signOut();
    return Tasks.forResult(null);
  }

  public SignInIntentBuilder createSignInIntentBuilder() {
    return new SignInIntentBuilder();
  }

  /** One sign-in provider offered on the sign-in screen. */
  public static final class IdpConfig {
    private final String providerId;

    private IdpConfig(String providerId) {
      this.providerId = providerId;
    }

    public String getProviderId() {
      return providerId;
    }

    public static final class EmailBuilder {
      public IdpConfig build() {
        return new IdpConfig(EMAIL_PROVIDER);
      }
    }

    public static final class GoogleBuilder {
      public IdpConfig build() {
        return new IdpConfig(GOOGLE_PROVIDER);
      }
    }

    public static final class FacebookBuilder {
      public IdpConfig build() {
        return new IdpConfig(FACEBOOK_PROVIDER);
      }
    }
  }

  public final class SignInIntentBuilder {
    private final List<IdpConfig> providers = new ArrayList<>();
    private int logo;
    private int theme;
    private String tosUrl;
    private String privacyPolicyUrl;

    private SignInIntentBuilder() {
    }

    /** Smart Lock keeps no credentials in the stand-in, so the switch changes nothing. */
    public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
      return this;
    }

    public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
      providers.clear();
      providers.addAll(idpConfigs);
      return this;
    }

    public SignInIntentBuilder setLogo(int logo) {
      this.logo = logo;
      return this;
    }

    public SignInIntentBuilder setTheme(int theme) {
      this.theme = theme;
      return this;
    }

    public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
      this.tosUrl = tosUrl;
      this.privacyPolicyUrl = privacyPolicyUrl;
      return this;
    }

    public Intent build() {
      if (providers.isEmpty()) {
        providers.add(new IdpConfig(EMAIL_PROVIDER));
      }
      ArrayList<String> providerIds = new ArrayList<>();
      for (IdpConfig config : providers) {
        providerIds.add(config.getProviderId());
      }
      return new Intent(StubApp.context(), KickoffActivity.class)
          .putStringArrayListExtra(KickoffActivity.EXTRA_PROVIDERS, providerIds)
          .putExtra(KickoffActivity.EXTRA_LOGO, logo)
          .putExtra(KickoffActivity.EXTRA_THEME, theme)
          .putExtra(KickoffActivity.EXTRA_TOS_URL, tosUrl)
          .putExtra(KickoffActivity.EXTRA_PRIVACY_URL, privacyPolicyUrl);
    }
  }
}
