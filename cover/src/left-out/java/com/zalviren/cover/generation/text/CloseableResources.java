/*
 * Holds an optional engine resource and closes it when this object is closed, doing nothing if
 * none is set. Two private static helpers turn a group entry into a short text and escape a class
 * name through NameEscaping.
 */
package com.zalviren.cover.generation.text;

import com.zalviren.cover.commons.reflect.NameEscaping;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.engine.EngineResource;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class CloseableResources implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(CloseableResources.class);

    private EngineResource resource;

    @Override
    public final void close() {
        // The null check makes close a no-op when no resource has been set.
        if (resource != null) {
            resource.close();
        }
    }

    // Summarises a group: its first entry and the number of the other entries in the group.
    private static String summarize(Map.Entry entry) {
        // The entry is raw, so the key must be a String and the value a List whose first element
        // is a String, or these casts fail at run time.
        String groupId = (String) entry.getKey();
        List methodIds = (List) entry.getValue();

        int remaining = methodIds.size();
        String others = "";
        if (remaining > 1) {
            // For example, group "g" with three ids gives the first id followed by " and other 2
            // from g". A one-element list gives the id alone.
            others = String.format(" and other %d from %s", remaining - 1, groupId);
        }

        // An empty list has no element at index 0, so get throws IndexOutOfBoundsException.
        return (String) methodIds.get(0) + others;
    }

    private static String escapeName(String className) {
        return NameEscaping.escape(className);
    }
}
