package com.zalviren.cover.commons.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker for the "Changed" variant of generated test that tests a method which has changed
 * in some way (e.g. implementation, signature) and now not behaving like it used to (potentially
 * failing with errors).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GeneratedChanged {}
