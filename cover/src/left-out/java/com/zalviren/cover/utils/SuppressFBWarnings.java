package com.zalviren.cover.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to suppress FindBugs warnings.
 *
 * <p>Give a reason defending why the warning should be ignored, rather than one that simply
 * repeats the value field.
 */
@Retention(RetentionPolicy.CLASS)
public @interface SuppressFBWarnings {

  /**
   * Warning names to suppress. When omitted, the default is a one-element array, not an empty one.
   */
  String[] values() default "";

  /**
   * Reason why the warning is suppressed.
   *
   * @return reason for suppression or nothing
   */
  String reason() default "";
}
