package com.zalviren.cover.analytics.reports;

import com.zalviren.cover.analytics.reporting.EventSender;
import com.zalviren.cover.analytics.reporting.SenderFactory;
import com.zalviren.cover.analytics.reporting.TelemetryHttpClient;

/** Factory for a HttpEventBackend. Reuses one TelemetryHttpClient instance. */
public final class HttpEventBackendFactory implements SenderFactory
{
    /**
     * One client shared by every backend this factory creates.
     */
    private final TelemetryHttpClient client = new TelemetryHttpClient();

    /** Constructs a new HttpEventBackend directing payload to the reports endpoint.
     *
     * @param uri Destination URI to send reports to.
     * @param distinctId Anonymous UUID to identify account.
     * @param projectToken Secret to identify Mixpanel project.
     * @return Low-level event sender.
     */
    @Override
    public final EventSender create(String uri, String distinctId, String projectToken)
    {
        // Each backend gets a fresh TrackingPayload, so accumulated items are never shared between
        // senders.
        return new HttpEventBackend(uri, client, new TrackingPayload(distinctId, projectToken));
    }
}
