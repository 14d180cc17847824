// Stand-in for Zendesk Support's Request (com.zendesk:support, not served): a support ticket sent
// from the stand-in's request screen.
package zendesk.support;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Request {

  private final String id;
  private final String subject;
  private final String description;
  private final Date createdAt;
  private final List<String> tags;
  private final List<String> customFields;

  public Request(String id, String subject, String description, Date createdAt, List<String> tags,
      List<String> customFields) {
    this.id = id;
    this.subject = subject;
    this.description = description;
    this.createdAt = createdAt;
    this.tags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
    this.customFields = customFields == null ? new ArrayList<>() : new ArrayList<>(customFields);
  }

  public String getId() {
    return id;
  }

  public String getSubject() {
    return subject;
  }

  public String getDescription() {
    return description;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public List<String> getTags() {
    return tags;
  }

  /** The ticket's custom fields as "id=value". */
  public List<String> getCustomFields() {
    return customFields;
  }
}
