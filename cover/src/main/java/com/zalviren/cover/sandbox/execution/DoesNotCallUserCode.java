/*
 * Documents that a type, method or constructor does not call user code. It has no members, and
 * CLASS retention hides it from runtime reflection.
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
public @interface DoesNotCallUserCode {
  // This annotation serves as documentation
}
