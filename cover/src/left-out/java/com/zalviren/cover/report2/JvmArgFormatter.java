/*
 * Formats a map entry as a JVM define argument with a leading space, so entry (foo, bar) becomes "
 * -Dfoo=bar" and several can be concatenated directly.
 */
package com.zalviren.cover.report2;

import com.zalviren.cover.logging.LoggerFactory;

import java.util.Map;

import org.slf4j.Logger;

public class JvmArgFormatter {

  private static final Logger logger = LoggerFactory.getLogger(JvmArgFormatter.class);

  private static String formatSystemProperty(Map.Entry<String, String> property) {
    return String.format(" -D%s=%s", property.getKey(), property.getValue());
  }

  private static String formatDefine(Map.Entry<String, String> property) {
    return String.format(" -D%s=%s", property.getKey(), property.getValue());
  }
}
