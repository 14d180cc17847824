// Stand-in for Zendesk Support's RequestProvider (com.zendesk:support, not served): the requests
// this app has sent in this process (the stand-in keeps them in memory; there is no help desk to
// ask), answered on the main thread.
package zendesk.support;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RequestProvider {

  private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
  private final Handler mainThread = new Handler(Looper.getMainLooper());

  RequestProvider() {
  }

  public void getAllRequests(ZendeskCallback<List<Request>> callback) {
    List<Request> copy;
    synchronized (requests) {
      copy = new ArrayList<>(requests);
    }
    if (callback != null) {
      mainThread.post(() -> callback.onSuccess(copy));
    }
  }

  /** Stand-in plumbing for the request screen: keeps a sent request, newest first. */
  public Request addRequest(String subject, String description, List<String> tags,
      List<String> customFields) {
    Request request = new Request(UUID.randomUUID().toString(), subject, description, new Date(),
        tags, customFields);
    requests.add(0, request);
    return request;
  }
}
