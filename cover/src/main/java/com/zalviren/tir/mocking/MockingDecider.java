package com.zalviren.tir.mocking;

import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.Modifier;

/** Decides which classes the tests mock. */
public interface MockingDecider {

  /**
   * Whether objects of the class are mocked.
   *
   * @param integration whether the tests are integration tests, which mock less
   */
  boolean shouldMock(Class<?> cls, boolean integration);

  /** Whether objects of the type are mocked in unit tests. */
  default boolean shouldMock(final Term type) {
    return shouldMock(type.getJavaClass(), false);
  }

  /** Same as {@link #shouldMock(Term)}, for a class. */
  default boolean isMocked(final Class<?> cls) {
    return shouldMock(cls, false);
  }

  /** Whether a mock is preferred to a made object: for interfaces and abstract classes. */
  default boolean prefersMock(final Class<?> cls) {
    return cls.isInterface() || Modifier.isAbstract(cls.getModifiers());
  }

  /**
   * Whether a mock of the class may be made: the decider does not reject it, and Mockito can mock
   * it (no primitive or array, and no final class unless the inline mock maker is used).
   */
  default boolean canMock(final Class<?> cls, final boolean inline) {
    return !cls.isPrimitive() && !cls.isArray() && (inline || !Modifier.isFinal(cls.getModifiers()))
        && shouldMock(cls, true);
  }

  /** Whether objects of the class must be mocked: a made object is not an option. */
  boolean mustMock(Class<?> cls);
}
