/*
 * Interface with one accessor, annotation(), returning an annotation class.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.lang.annotation.Annotation;

public interface AliasFor {
  Class<? extends Annotation> annotation();

}
