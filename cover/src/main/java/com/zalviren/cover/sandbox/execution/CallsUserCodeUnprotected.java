/*
 * A marker that only documents code, applicable to types, methods and constructors. It is recorded
 * in class files but unavailable through reflection.
 */
package com.zalviren.cover.sandbox.execution;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface CallsUserCodeUnprotected {
  // This annotation serves as documentation
}
