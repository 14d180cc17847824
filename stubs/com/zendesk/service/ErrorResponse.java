// Stand-in for Zendesk's ErrorResponse (com.zendesk:core, not served): why a Zendesk call failed.
package com.zendesk.service;

public interface ErrorResponse {

  String getReason();
}
