package com.minonia.android.transport.http;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

public class HttpRequestData extends HttpData {

  private String url = null;
  private final List<HttpElement> headers = new ArrayList<HttpElement>();
  StringEntity entity = null;
  private boolean cancelled = false;
  private boolean resumable = false;
  private String body = null;


  public HttpRequestData(String url) {
    this.url = url;
    // A new request starts as status 200 with message "OK", so the status reads as success until
    // something else sets it.
    setStatusCode(HttpStatus.SC_OK);
    setStatusMessage("OK");
  }

  /**
   * Method returns URL of Http request.
   * 
   * @return the request URL
   */
  public final String getUrl() {
    return url;
  }


  public final void addHeader(String name, String value) {
    headers.add(new HttpElement(name, value));
  }

  /**
   * A query parameter (getHeadersString gives them sorted, as the query string).
   */
  public final void addParameter(String name, String value) {
    addHeader(name, value);
  }

  public final String getHeadersString() {
    // This sorts the stored header list in place, so later reads also see headers in name order.
    // Equal names keep insertion order because Collections.sort is stable. A null name throws
    // NullPointerException.
    Collections.sort(headers, new Comparator() {
      @Override
      public int compare(Object object1, Object object2) {
        HttpElement e1 = (HttpElement) object1;
        HttpElement e2 = (HttpElement) object2;
        return e1.getName().compareTo(e2.getName());
      }
    });
    return formatElements(headers);
  }

  public final String getBody() {
    return body;
  }

  public final boolean hasBody() {
    return !TextUtils.isEmpty(body);
  }

  /**
   * Method determines if the request has been cancelled.
   * 
   * @return true if cancelled.
   */
  public final boolean isCancelled() {
    return cancelled;
  }
}
