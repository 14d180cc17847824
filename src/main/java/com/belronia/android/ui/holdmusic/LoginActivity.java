/*
 * Runs a browser-based sign-in in a full-screen WebView and returns the server's cookies to the
 * caller as result extras. onCreate sets up the window and WebView, optionally wipes stored web
 * credentials and cookies, and then loads server URLs chosen by boolean flags in the launching
 * intent. LoginWebViewClient checks each finished page, and the first URL containing "?code="
 * makes it read the cookies, set the result and finish. onDestroy destroys the WebView.
 */
package com.belronia.android.ui.holdmusic;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import com.belronia.android.R;
import com.belronia.android.R.id;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import timber.log.Timber;

public class LoginActivity extends BaseActivity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UI.setCurrentActivity(this);

        // GUI Configurations
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Phones are locked to portrait; tablets keep free rotation.
        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.evernote);

        webView = findViewById(id.webView);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
            }

            CookieSyncManager.createInstance(this);

            // Unless "auto_login" is set, saved HTTP auth, passwords, form data and all cookies
            // are cleared, so no earlier web session is reused.
            if (!getComponentRoot().getPreferenceUseCase().getBooleanSharedPreference("auto_login", false)) {
                WebViewDatabase db = WebViewDatabase.getInstance(this);
                db.clearHttpAuthUsernamePassword();
                db.clearUsernamePassword();
                db.clearFormData();
                CookieManager.getInstance().removeAllCookie();
            }

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new LoginWebViewClient());

            // Each flag set to true loads its own server URL in turn; a flag that is absent loads
            // nothing.
            if (getIntent().getBooleanExtra("facebook", false)) {
                webView.loadUrl(BelroNiaClient.SERVER + "/facebook_oauth2?auth");
            }

            if (getIntent().getBooleanExtra("google", false)) {
                // The Firebase instance token is sent URL-encoded as the gcm parameter. Without a
                // token the activity shows an error and closes with no result set.
                String token = FirebaseInstanceId.getInstance().getToken();
                if (token == null) {
                    UI.showLongToast(this, R.string.invalid_google_account);
                    finish();
                    return;
                }
                String pushNotificationKey = URLEncoder.encode(token, "UTF-8");
                String url = BelroNiaClient.SERVER + "/google_oauth2?auth&gcm=" + pushNotificationKey;
                webView.loadUrl(url);
            }

            if (getIntent().getBooleanExtra("live", false)) {
                webView.loadUrl(BelroNiaClient.SERVER + "/live_oauth2?auth");
            }

            if (getIntent().getBooleanExtra("spotify", false)) {
                // The app's account token is passed URL-encoded as the token query parameter.
                String token = Utils.getAccountToken(this);
                String url = BelroNiaClient.SERVER + "/api/spotify/auth?token=" + URLEncoder.encode(token, "UTF-8");
                webView.loadUrl(url);
            }

        } catch (Exception e) {
            // A failure is logged, and the activity stays open on whatever the WebView already
            // shows.
            getEvents().logError("Webview Login Error", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    private final class LoginWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Pages without "?code=" in the URL are ignored, so the user can move through the
            // sign-in pages freely.
            if (url.indexOf("?code=") > 0) {
                try {
                    String cookies = CookieManager.getInstance().getCookie(BelroNiaClient.SERVER);
                    if (cookies != null) {
                        Timber.d("cookies found");
                        HashMap<String, String> map = new HashMap<>();
                        // "a=1; b=x%20y" gives a→"1" and b→"x y". Pairs without "=" are skipped,
                        // and a value keeps any later "=", so "t=ab==" gives "ab==".
                        String[] data = cookies.split(";");
                        // Each cookie becomes its own string extra and also an entry in the
                        // HashMap stored under "cookies".
                        Intent intent = new Intent();
                        for (String keyValue : data) {
                            String[] tmp = keyValue.split("=", 2);
                            if (tmp.length >= 2) {
                                String key = tmp[0].trim();
                                String value = URLDecoder.decode(tmp[1].trim(), "UTF-8");
                                map.put(key, value);
                                intent.putExtra(key, value);
                            }
                        }
                        intent.putExtra("cookies", map);
                        setResult(RESULT_OK, intent);
                    }
                } catch (Exception e) {
                    getEvents().logError("Webview Page Finish Error", e);
                    setResult(RESULT_CANCELED);
                } finally {
                    // finish runs in every case once the code URL is seen. If no cookies are
                    // found, no result is set and the caller gets RESULT_CANCELED by default.
                    finish();
                }
            }
        }
    }

}
