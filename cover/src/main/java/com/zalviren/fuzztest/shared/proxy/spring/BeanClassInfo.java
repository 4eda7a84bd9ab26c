package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A bean's class with the bean classes of its type arguments, so {@code List<String>} is
 * BeanClassInfo(List, [BeanClassInfo(String)]).
 */
public class BeanClassInfo {
  private final Class<?> type;
  private final List<BeanClassInfo> genericParameters;

  public BeanClassInfo(Class<?> type) {
    this(type, Collections.emptyList());
  }

  public BeanClassInfo(Class<?> type, List<BeanClassInfo> genericParameters) {
    this.type = type;
    this.genericParameters = genericParameters;
  }

  public Class<?> getType() {
    return type;
  }

  public List<BeanClassInfo> getGenericParameters() {
    return genericParameters;
  }

  /**
   * Equal when the class and every type argument are equal, so BeanDependencies can hold these
   * in a set.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BeanClassInfo that = (BeanClassInfo) o;
    return type.equals(that.type) && genericParameters.equals(that.genericParameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, genericParameters);
  }

  @Override
  public String toString() {
    return genericParameters.isEmpty()
        ? type.getName()
        : type.getName() + genericParameters;
  }
}
