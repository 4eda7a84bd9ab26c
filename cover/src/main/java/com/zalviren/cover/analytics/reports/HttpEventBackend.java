package com.zalviren.cover.analytics.reports;

import com.zalviren.cover.analytics.entity.TelemetryEvent;
import com.zalviren.cover.analytics.reporting.EventPayload;
import com.zalviren.cover.analytics.reporting.EventSender;
import com.zalviren.cover.analytics.reporting.TelemetryHttpClient;
import com.zalviren.cover.analytics.reporting.TelemetrySendException;
import com.zalviren.cover.logging.LoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;

/** Low-level Cover event sender applying translations as needed before forwarding. */
public class HttpEventBackend implements EventSender
{
    private static final Logger logger = LoggerFactory.getLogger(HttpEventBackend.class);
    private final String uri;
    private final TelemetryHttpClient client;
    /**
     * Accumulator reused by every send; the parameter named payload in send and sendSurvey is the
     * formatter, not this field.
     */
    private final TrackingPayload payload;

    /** Constructs a backend forwarding event requests to a reports endpoint.
     *
     * @param uri URL of track endpoint to forward events to.
     * @param client Object sending HTTP payload to Cover reporting APIs.
     * @param payload Accumulator for event data item set.
     */
    HttpEventBackend(String uri, TelemetryHttpClient client, TrackingPayload payload)
    {
        this.uri = uri;
        this.client = client;
        this.payload = payload;
    }

    /** Converts generic event structure into the payload item for transmission to the reports endpoint. */
    @Override
    public final void send(TelemetryEvent event, EventPayload payload)
    {
        try
        {
            // Attach the event name and common fields to the message.
            this.payload.setEventName(EventPayload.translateEventName(event.Name));
            // Order matters: the name is set and the items merged before the whole accumulated
            // payload is posted.
            this.payload.addItems(payload.toJson(event));

            // The URI is parsed on every call; a malformed one surfaces as TelemetrySendException.
            this.client.post(new URI(this.uri), this.payload);
        }
        catch (URISyntaxException | RuntimeException e)
        {
            // Only the event path logs before rethrowing; sendSurvey wraps without logging.
            logger.debug("CoverReportsSubmission failed for event", e);
            throw new TelemetrySendException(e);
        }
    }

    /** Converts generic survey answer structure into the payload item for transmission to the reports endpoint. */
    @Override
    public final void sendSurvey(String surveyName, Map<String, Object> tags, TelemetryEvent event, EventPayload payload)
    {
        try
        {
            // Attach the survey name and common fields to the message.
            this.payload.setEventName(surveyName);

            JSONObject jsonEventObject = payload.toBaseJson();
            payload.addTags(tags, jsonEventObject);
            // Survey items also carry the event duration, overwriting any earlier key of the same
            // name.
            EventPayload.addDuration(event.Duration, jsonEventObject);
            this.payload.addItems(jsonEventObject);

            client.post(new URI(this.uri), this.payload);
        }
        catch (URISyntaxException | RuntimeException e)
        {
            throw new TelemetrySendException(e);
        }
    }
}
