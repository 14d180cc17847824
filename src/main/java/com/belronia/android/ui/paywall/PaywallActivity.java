/*
 * Shows the paywall in a full-screen window, locked to portrait except on tablets, and hands all
 * of its behaviour to a PaywallController. Callers build the launch through newInstance or
 * newIntent, which put the event name, and for newInstance a "delayed_x" flag, into the extras.
 * onCreate builds the view and the controller, then lets the controller read those extras, and
 * onNewIntent passes each later intent to that same controller. Back presses and activity results
 * reach the controller after the base class has handled them, so they depend on onCreate having
 * already set the controller.
 */
package com.belronia.android.ui.paywall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.belronia.android.R;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.utils.Utils;
import com.jaeger.library.StatusBarUtil;

public class PaywallActivity extends BaseActivity {
    private PaywallController controller;

    /**
     * A positive requestCode starts the screen for a result, so the caller is told how it ended.
     * Zero or a negative value, e.g. 0, starts it in a new task and no result comes back.
     */
    public static void newInstance(Activity activity, String paywallEventName, int requestCode, boolean delayed) {
        Intent intent = new Intent(activity, PaywallActivity.class);
        intent.putExtra("event_name", paywallEventName);
        intent.putExtra("delayed_x", delayed);
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Carries no "delayed_x" extra. The new-task flag lets a Context that is not an Activity start
     * it.
     */
    public static Intent newIntent(Context context, String paywallEventName) {
        Intent intent = new Intent(context, PaywallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("event_name", paywallEventName);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The controller is only set in onCreate, so this forwarding relies on onCreate having run
        // first.
        controller.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        controller.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which is why this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_frame);

        if (!Utils.isTablet(this)) {
            // If the portrait lock fails, the error is swallowed and the screen stays in its
            // current orientation.
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
            }
        }

        StatusBarUtil.setTransparent(this);

        // The result starts as canceled, so a caller that used a requestCode sees a cancel unless
        // a later step sets another result.
        setResult(Activity.RESULT_CANCELED);


        FrameLayout screenContainer = findViewById(R.id.content);

        PaywallViewMvc viewMvc = getViewMvcFactory().allocPaywallViewMvc(screenContainer);

        controller = getControllerFactory().allocPaywallController(this, viewMvc);
        // The extras are parsed only after the controller exists, and the view is attached after
        // that.
        controller.parseExtras(getIntent());

        screenContainer.addView(viewMvc.getRootView());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        controller.parseExtras(intent);
    }

}
