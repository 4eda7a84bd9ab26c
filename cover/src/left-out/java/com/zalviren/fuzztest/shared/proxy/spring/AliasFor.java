/*
 * Declares a contract that exposes the annotation type an alias points to.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.lang.annotation.Annotation;

public interface AliasFor {
  Class<? extends Annotation> annotation();
}
