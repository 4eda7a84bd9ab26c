package com.zalviren.cover.commons.functional;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * @param <T> The type of the objects that are consumed
 */
public final class CompositeConsumer<T> implements Consumer<T> {

  /**
   * List of the listeners to notify about consumed objects.
   */
  private final List<Consumer<T>> listeners = new ArrayList<>();

  /**
   * Registers a listener callback object that will be notified when an object
   * gets consumed.
   *
   * @param listener Callback object
   */
  public final void register(Consumer<T> listener) {
    listeners.add(listener);
  }

  /**
   * Callback that will notify all the registered listeners about this object
   * being consumed.
   *
   * @param t The object being consumed
   */
  @Override
  public final void accept(T t) {
    listeners.forEach(listener -> listener.accept(t));
  }

}
