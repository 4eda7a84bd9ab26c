package com.zalviren.cover.analytics.reporting;

/** Creates the sender of an analytics back-end for an endpoint, an anonymous user and a project. */
public interface SenderFactory {
  EventSender create(String endpoint, String distinctId, String projectToken);
}
