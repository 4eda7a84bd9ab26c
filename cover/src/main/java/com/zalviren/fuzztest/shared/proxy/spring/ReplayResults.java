/*
 * Read view of a replayed response: status, content, model, view, cookies, and forward or redirect
 * targets.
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
