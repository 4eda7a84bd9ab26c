package com.zalviren.cover.analytics.reports;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Submission payload for Cover reports. */
public final class TrackingPayload
{
    /** Anonymous UUID identifying the caller. */
    private final String distinctId;

    /** Mixpanel project token identifying the caller. */
    private final String projectToken;

    /** Item type identifies which kind of event is being reported. */
    private String eventName;

    /** Associative container storing the data item reported along with the identifier. */
    private final Map<String, Object> items;

    /** Creates a report payload that accumulates data items before submission.
     *
     * @param distinctId Anonymous UUID identifying account.
     * @param projectToken Secret identifying API user.
     */
    public TrackingPayload(String distinctId, String projectToken)
    {
        this.distinctId = distinctId;
        this.projectToken = projectToken;
        // Insertion-ordered, so items serialize in the order they were added.
        this.items = new LinkedHashMap<>();
    }

    /** Extends this reports items with the content of a JSON object. */
    final void addItems(JSONObject content)
    {
        // Keys already present are overwritten, and items are never cleared, so entries from
        // earlier calls stay in the map.
        items.putAll(content.toMap());
    }

    /** Sets the interpretation for data items in this payload. */
    final void setEventName(String name)
    {
        // Null until set, in which case the event name is serialized as null.
        this.eventName = name;
    }

    /** Property getter for Jackson JSON serialization. */
    @JsonGetter
    public final String getDistinctId()
    {
        return distinctId;
    }

    /** Property getter for Jackson JSON serialization. */
    @JsonGetter
    public final String getEventName()
    {
        return eventName;
    }

    /** Property getter for Jackson JSON serialization. */
    @JsonGetter
    public final String getProjectToken()
    {
        return projectToken;
    }

    /** Property getter for Jackson JSON serialization. */
    @JsonGetter
    public final Map<String, Object> getItems()
    {
        // Returns the live map, not a copy.
        return items;
    }
}
