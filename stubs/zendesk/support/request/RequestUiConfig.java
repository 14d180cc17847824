// Stand-in for Zendesk Support's RequestUiConfig (com.zendesk:support, not served): what the
// request screen is opened with (subject, tags, custom fields, attached files).
package zendesk.support.request;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zendesk.core.StandInScreen;
import zendesk.support.CustomField;

public class RequestUiConfig {

  public static class Builder {
    private final ArrayList<String> tags = new ArrayList<>();
    private final ArrayList<String> files = new ArrayList<>();
    private final List<CustomField> customFields = new ArrayList<>();
    private String subject;

    Builder() {
    }

    public Builder withTags(String... tags) {
      this.tags.addAll(Arrays.asList(tags));
      return this;
    }

    public Builder withCustomFields(List<CustomField> fields) {
      customFields.clear();
      customFields.addAll(fields);
      return this;
    }

    public Builder withRequestSubject(String subject) {
      this.subject = subject;
      return this;
    }

    public Builder withFiles(File... files) {
      for (File file : files) {
        this.files.add(file.getAbsolutePath());
      }
      return this;
    }

    private ArrayList<String> fieldTexts() {
      ArrayList<String> texts = new ArrayList<>();
      for (CustomField field : customFields) {
        texts.add(field.getId() + "=" + field.getValue());
      }
      return texts;
    }

    /** Opens the request screen; from a context that is no activity, in a new task. */
    public void show(Context context) {
      Intent intent = new Intent(context, RequestActivity.class)
          .putExtra(RequestActivity.EXTRA_SUBJECT, subject)
          .putStringArrayListExtra(RequestActivity.EXTRA_TAGS, tags)
          .putStringArrayListExtra(RequestActivity.EXTRA_FILES, files)
          .putStringArrayListExtra(RequestActivity.EXTRA_CUSTOM_FIELDS, fieldTexts());
      StandInScreen.open(context, intent);
    }
  }
}
