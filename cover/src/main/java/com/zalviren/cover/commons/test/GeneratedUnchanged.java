package com.zalviren.cover.commons.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker for the "Unchanged" variant of generated test that tests a method which has not
 * been changed. For example if there has been no change to implementation and signature (but the
 * calling file may have changed, i.e. test class location / name etc).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GeneratedUnchanged {}
