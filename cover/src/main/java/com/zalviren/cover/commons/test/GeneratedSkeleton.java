package com.zalviren.cover.commons.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker for the "Skeleton" variant of generated test that tests a method which has
 * changed to the extent that the command cannot be sure it is still testing the method thoroughly.
 * Example:
 *
 * <pre>{@code
 * @Test
 * @GeneratedSkeleton
 * public void add() {
 *    calculator.add(0, 1);
 *    // assert calculator.result() is 0 + 1
 * }
 * }</pre>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GeneratedSkeleton {}
