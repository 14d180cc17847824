// Stand-in for Zendesk's ZendeskCallback (com.zendesk:core, not served): the answer of an
// asynchronous Zendesk call, delivered on the main thread.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {

  public abstract void onSuccess(T result);

  public abstract void onError(ErrorResponse error);
}
