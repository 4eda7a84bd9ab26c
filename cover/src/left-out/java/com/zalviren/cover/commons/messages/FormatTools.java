/*
 * Renders a Duration as words and groups objects into lists keyed by their runtime class.
 */
package com.zalviren.cover.commons.messages;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DurationFormatUtils;

public class FormatTools {

  /**
   * Both true flags drop zero-valued leading and trailing units, so 90 seconds reads as 1 minute
   * 30 seconds.
   */
  public String duration(Duration d) {
    return DurationFormatUtils.formatDurationWords(d.toMillis(), true, true);
  }

  public <T> Map<Class<?>, List<T>> byTypes(Collection<T> objects) {
    return objects.stream().collect(Collectors.groupingBy(Object::getClass, Collectors.toList()));
  }
}
