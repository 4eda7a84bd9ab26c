/*
 * Turns one telemetry event into a batch of Mixpanel messages and delivers the whole batch in a
 * single API call. send builds the event JSON first, then uses the event name to choose at most
 * one profile message: a property set, a counter increment or a license set. The tracked event
 * always follows it. sendSurvey turns survey answers into either a tracked event or a profile set.
 * Both methods end in deliver, which turns an IOException into TelemetrySendException. The client,
 * builder and distinct id are fixed at construction and shared by every call.
 */
package com.zalviren.cover.analytics.mixpanel;

import com.zalviren.cover.analytics.entity.TelemetryEvent;
import com.zalviren.cover.analytics.reporting.EventPayload;
import com.zalviren.cover.analytics.reporting.EventSender;
import com.zalviren.cover.analytics.reporting.TelemetrySendException;
import com.mixpanel.mixpanelapi.ClientDelivery;
import com.mixpanel.mixpanelapi.MessageBuilder;
import com.mixpanel.mixpanelapi.MixpanelAPI;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Low-level Mixpanel event sender applying translations as needed before forwarding. */
public final class MixpanelBackend implements EventSender
{
    /**
     * MixpanelBackendFactory passes the same client to every backend it creates.
     */
    private final MixpanelAPI api;
    /**
     * Built by the factory from the project token, so every message carries that token.
     */
    private final MessageBuilder builder;
    /**
     * Every message in both send paths targets this one profile.
     */
    private final String distinctId;

    MixpanelBackend(MixpanelAPI api, MessageBuilder builder, String distinctId)
    {
        this.api = api;
        this.builder = builder;
        this.distinctId = distinctId;
    }

    @Override
    public final void send(TelemetryEvent event, EventPayload payload)
    {
        // Built before the switch so the event properties are ready for the event message added
        // after it, whichever case runs.
        JSONObject jsonEventObject = payload.toJson(event);
        ClientDelivery delivery = new ClientDelivery();

        // Names that match no case fall to default and send only the event message.
        switch (event.Name)
        {
            case "com.zalviren.cover.load":
                // Load events are special and update user profile info
                JSONObject baseProperties = payload.toBaseJson();
                delivery.addMessage(builder.set(distinctId, baseProperties));
                break;

            case "com.zalviren.cover.environment-detection":
            case "com.zalviren.cover.write-tests-complete":
            case "com.zalviren.cover.write-skeleton-tests-complete":
                // Some events cause a report of aggregate statistics on user profile
                long testsGenerated = (Long) event.Tags.getOrDefault("TestsGeneratedCount", 0L);
                long skeletonTestsGenerated = (Long) event.Tags.getOrDefault("SkeletonTestsGeneratedCount", 0L);
                Map<String, Long> totals = new LinkedHashMap<>();
                totals.put("Total tests generated", testsGenerated);
                totals.put("Total Skeleton tests generated", skeletonTestsGenerated);
                delivery.addMessage(builder.increment(distinctId, totals));
                break;

            case "License Key Activation Success":
                JSONObject jsondata = new JSONObject();

                // get returns null for an absent tag, and org.json drops a key when its value is
                // null, so a missing tag is left out of the profile update.
                jsondata.put("Activated SKU", event.Tags.get("Activated SKU"));
                jsondata.put("License Key", event.Tags.get("License Key"));

                // Prefer CI-specific email addresses if we have them.
                if (event.Tags.containsKey("GitLab CI integration") &&
                        (event.Tags.get("GitLab CI integration") instanceof Boolean) &&
                        (boolean) event.Tags.get("GitLab CI integration") &&
                        event.Tags.containsKey("GitLab CI user email"))
                {
                    // Taken only when the integration flag is a Boolean true and a CI email tag
                    // exists; the instanceof check keeps the cast from throwing. Any other flag
                    // value falls back to the Email tag.
                    jsondata.put("Email", event.Tags.get("GitLab CI user email"));
                }
                else
                {
                    jsondata.put("Email", event.Tags.get("Email"));
                }
                delivery.addMessage(builder.set(distinctId, jsondata));
                break;

            default:
                break;
        }

        // All events send a Mixpanel event
        String eventName = EventPayload.translateEventName(event.Name);
        // The event message is added last, after any profile message, under the translated name.
        delivery.addMessage(builder.event(distinctId, eventName, jsonEventObject));

        deliver(delivery);
    }

    @Override
    public final void sendSurvey(String surveyName, Map<String, Object> tags, TelemetryEvent event, EventPayload payload)
    {
        // Surveys start from the base properties rather than toJson, and the answer tags are
        // merged into them.
        JSONObject jsonEventObject = payload.toBaseJson();
        payload.addTags(tags, jsonEventObject);
        ClientDelivery delivery = new ClientDelivery();
        // Any other event name adds no message, yet deliver still runs with an empty batch.
        if (event.Name.equals("survey-data-event"))
        {
            // Only data events carry the duration.
            EventPayload.addDuration(event.Duration, jsonEventObject);
            delivery.addMessage(builder.event(this.distinctId, surveyName, jsonEventObject));
        }
        else if (event.Name.equals("survey-people-event"))
        {
            JSONObject message = builder.set(this.distinctId, jsonEventObject);
            // The profile set message also gets an event field holding the survey name.
            message.put("event", surveyName);
            delivery.addMessage(message);
        }

        deliver(delivery);
    }

    /** Forward event to API and wrap any IOException into a TelemetrySendException. */
    private void deliver(ClientDelivery delivery)
    {
        try
        {
            api.deliver(delivery, true);
        }
        catch (IOException e)
        {
            // Neither send method declares this exception, so it is unchecked and reaches the
            // callers of send and sendSurvey.
            throw new TelemetrySendException(e);
        }
    }
}
