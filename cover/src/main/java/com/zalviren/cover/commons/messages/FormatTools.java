/*
 * Helpers used in message text: durations written as words, and grouping items by runtime class.
 */
package com.zalviren.cover.commons.messages;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * Helper object for formatting data within a user-visible message.
 * 
 */
public class FormatTools {
    public String duration(Duration duration) {
        // Both flags drop zero units at the start and end. For example, 90000 ms gives "1 minute
        // 30 seconds" and 60000 ms gives "1 minute".
        return DurationFormatUtils.formatDurationWords(duration.toMillis(), true, true);
    }

    public <T> Map<Class<?>, List<T>> byTypes(Collection<T> collection) {
        // Groups by exact class, so a subclass gets a separate key from its parent.
        return collection.stream().collect(Collectors.groupingBy(Object::getClass, Collectors.toList()));
    }
}
