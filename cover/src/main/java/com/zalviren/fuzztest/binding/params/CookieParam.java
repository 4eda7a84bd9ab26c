/*
 * Holds the binding for a method parameter read from a cookie: the cookie's name, an optional
 * default value, and the target type, required flag and index kept by Parameter. Because the
 * constructor is private, instances come only from fromCookieValue.
 */
package com.zalviren.fuzztest.binding.params;

import com.zalviren.fuzztest.shared.proxy.spring.CookieValue;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import javax.annotation.Nullable;

/**
 * Representation for a cookie parameter.
 */
public final class CookieParam extends Parameter {
  public final String name;
  public final @Nullable String defaultValue;
  public static ExecutableTerm typeSystem = null;

  private CookieParam(String name,
                        boolean required,
                        TypeFactory target,
                        @Nullable String defaultValue,
                        int index) {
    super(target, required, index);
    this.name = name;
    this.defaultValue = defaultValue;
  }

  public static CookieParam fromCookieValue(CookieValue annotation,
                                              TypeFactory target,
                                              int index) {
    // The name attribute wins when it is non-empty and value is used otherwise, so
    // @CookieValue("sid") and @CookieValue(name = "sid") both give "sid".
    String name = annotation.name().isEmpty() ? annotation.value() : annotation.name();
    return new CookieParam(name,
        annotation.required(),
        target,
        annotation.defaultValue(),
        index);
  }
}
