package com.zalviren.cover.commons.functional;

import java.util.function.Consumer;

/**
 * Holds on to an object that is fed through it.
 *
 * @param <T> The type of object to hold on to.
 */
public final class Holder<T> implements Consumer<T> {
  /**
   * The currently held object.
   */
  private T value;

  /**
   * Holds on to the supplied object, replacing any previously held
   * object.
   *
   * @param t The object to hold on to.
   */
  @Override
  public final void accept(T t) {
    value = t;
  }

  /**
   * Get the currently held value.
   *
   * @return The held value if available; {@code null} otherwise.
   */
  public final T getValue() {
    return value;
  }
}
