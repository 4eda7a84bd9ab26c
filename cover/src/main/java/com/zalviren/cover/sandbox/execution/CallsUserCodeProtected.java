/*
 * Documentation-only marker for types, methods and constructors. Class retention keeps it in
 * bytecode, but reflection cannot see it at runtime.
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
public @interface CallsUserCodeProtected {
  // This annotation serves as documentation
}
