package com.zalviren.cover.analytics.reporting;

import com.zalviren.cover.analytics.entity.TelemetryEvent;

import java.util.Map;

/** Sends telemetry events and survey answers to one analytics back-end. */
public interface EventSender {
  /** Sends the event with the payload's common properties; a failure is a TelemetrySendException. */
  void send(TelemetryEvent event, EventPayload payload);

  void sendSurvey(String surveyName, Map<String, Object> tags, TelemetryEvent event,
      EventPayload payload);
}
