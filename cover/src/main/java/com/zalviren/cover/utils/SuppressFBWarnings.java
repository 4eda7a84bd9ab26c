/*
 * Records warning names to suppress and a reason; stored in class files, not visible at runtime.
 */
package com.zalviren.cover.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SuppressFBWarnings {
  String[] values() default "";

  String reason() default "";
}
