package com.zalviren.tir;

import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.Array;

/**
 * Where the values of unfilled places of a term come from (see {@link TestWriter#prepare}): the
 * value a field of the type has before it is set.
 */
public final class Defaults {

  private static final Defaults STANDARD = new Defaults();

  private Defaults() {
  }

  /** The defaults of every type: zero, false, the zero character and null. */
  public static Defaults standard() {
    return STANDARD;
  }

  /** Same as {@link #standard()}. */
  public static Defaults defaultValue() {
    return STANDARD;
  }

  /** The default value of the type, as a literal. */
  public CookieHandle valueOf(final Term type) {
    final Class<?> cls = type.getJavaClass();
    return new CookieHandle(type,
        cls.isPrimitive() && cls != void.class ? Array.get(Array.newInstance(cls, 1), 0) : null);
  }
}
