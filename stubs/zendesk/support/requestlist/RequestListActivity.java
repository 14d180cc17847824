// Stand-in for Zendesk Support's RequestListActivity (com.zendesk:support, not served): a plain
// list of the requests kept by the RequestProvider stand-in, newest first.
// The app's manifest must declare it:
// <activity android:name="zendesk.support.requestlist.RequestListActivity"/>
package zendesk.support.requestlist;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.List;

import zendesk.core.StandInScreen;
import zendesk.support.ProviderStore;
import zendesk.support.Request;
import zendesk.support.Support;

public class RequestListActivity extends StandInScreen {

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    Builder() {
    }

    /** Opens the list; from a context that is no activity, in a new task. */
    public void show(Context context) {
      StandInScreen.open(context, new Intent(context, RequestListActivity.class));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    ProviderStore providers = Support.INSTANCE.provider();
    if (providers == null) {
      show(null, "Support is not available");
      return;
    }
    providers.requestProvider().getAllRequests(new ZendeskCallback<List<Request>>() {
      @Override
      public void onSuccess(List<Request> requests) {
        show(requests, "You have no requests");
      }

      @Override
      public void onError(ErrorResponse error) {
        show(null, error.getReason());
      }
    });
  }

  private void show(List<Request> requests, String emptyText) {
    content.removeAllViews();
    TextView title = new TextView(this);
    title.setText("My requests");
    title.setTextSize(22);
    content.addView(title);
    if (requests == null || requests.isEmpty()) {
      TextView empty = new TextView(this);
      empty.setText(emptyText);
      content.addView(empty);
      return;
    }
    for (Request request : requests) {
      TextView item = new TextView(this);
      item.setText(DateFormat.format("yyyy-MM-dd HH:mm", request.getCreatedAt()) + "  "
          + (request.getSubject() != null ? request.getSubject() : "Request") + "\n"
          + request.getDescription());
      item.setPadding(0, content.getPaddingTop() / 2, 0, content.getPaddingTop() / 2);
      content.addView(item);
    }
  }
}
