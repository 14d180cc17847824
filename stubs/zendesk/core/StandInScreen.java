// Part of the Zendesk stand-ins (com.zendesk, not served): what their plain screens share, a padded
// scrolling column of views, opened from any context.
package zendesk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class StandInScreen extends Activity {

  /** The column the screen's views go into. */
  protected LinearLayout content;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int padding = Math.round(16 * getResources().getDisplayMetrics().density);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(padding, padding, padding, padding);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(scroll);
  }

  /** Opens a screen; from a context that is no activity, in a new task. */
  public static void open(Context context, Intent intent) {
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }
}
