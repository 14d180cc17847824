// Stand-in for Zendesk Chat's ProfileProvider (com.zendesk:chat, not served): keeps the visitor's
// details for the chat screen; setVisitorInfo answers on the main thread.
package zendesk.chat;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.service.ZendeskCallback;

public class ProfileProvider {

  private final Handler mainThread = new Handler(Looper.getMainLooper());
  private volatile VisitorInfo visitorInfo;

  ProfileProvider() {
  }

  public void setVisitorInfo(VisitorInfo info, ZendeskCallback<Void> callback) {
    visitorInfo = info;
    if (callback != null) {
      mainThread.post(() -> callback.onSuccess(null));
    }
  }

  /** The visitor's details, or null before any were set. */
  public VisitorInfo getVisitorInfo() {
    return visitorInfo;
  }
}
