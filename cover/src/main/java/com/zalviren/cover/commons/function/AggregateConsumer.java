package com.zalviren.cover.commons.function;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Aggregates multiple consumers so they can be applied on an element.
 *
 * @param <T>  the type to be consumed
 */
public class AggregateConsumer<T> implements Consumer<T> {

  /**
   * Consumers run in the order they were added; one added twice runs twice.
   */
  private final List<Consumer<T>> mockPreparators = new ArrayList<>();

  public void add(Consumer<T> preparator) {
    mockPreparators.add(preparator);
  }

  @Override
  public void accept(T t) {
    // An exception from one consumer stops the later ones from running.
    mockPreparators.forEach(r -> r.accept(t));
  }
}
