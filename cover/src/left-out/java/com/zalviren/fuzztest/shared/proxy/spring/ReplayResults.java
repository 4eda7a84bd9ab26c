/*
 * Captures one replayed outcome: the status, content type and body, the model and view, the
 * cookies, and any forwarded or redirected URL.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.List;

public interface ReplayResults {
  int getStatus();

  String getContentType();

  String getContent();

  MvcModel getModel();

  MvcView getView();

  List<Cookie> getCookies();

  String getForwardedUrl();

  String getRedirectedUrl();
}
