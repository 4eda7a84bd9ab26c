/*
 * Exception naming the beans that could not be found, as held in a BeanSetInfo. getMessage lists
 * the bean type names, then any name-only beans.
 */
package com.zalviren.fuzztest.shared.proxy;

import com.zalviren.fuzztest.shared.proxy.spring.BeanSetInfo;

import java.util.stream.Collectors;

public class MissingBeanException extends Exception {

  private final BeanSetInfo missingBeans;

  public MissingBeanException(BeanSetInfo missingBeans, Throwable cause) {
    super(cause);
    this.missingBeans = missingBeans;
  }

  public BeanSetInfo getMissingBeans() {
    return this.missingBeans;
  }

  @Override
  public String getMessage() {
    String classes =
        this.missingBeans.getBeanTypes().stream().map(Class::getName).collect(Collectors.joining(", "));
    String names = this.missingBeans.getNameOnlyBeans().stream().collect(Collectors.joining(", "));
    String message = "Missing bean types: " + classes;
    // The name-only part is appended only when at least one name exists. Example: type com.a.Foo
    // and name bar give "Missing bean types: com.a.Foo Name only beans: bar".
    if (names.length() > 0) {
      message += " Name only beans: " + names;
    }
    return message;
  }
}
