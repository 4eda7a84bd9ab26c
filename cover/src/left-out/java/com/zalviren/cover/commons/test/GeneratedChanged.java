/*
 * Marker annotation for methods with no elements, retained at runtime so reflection can detect it.
 */
package com.zalviren.cover.commons.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GeneratedChanged {
}
