package com.zalviren.fuzztest.coverage.criteria;

import com.zalviren.fuzztest.engine.RunResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Stores all sizes of collections that appear in a MUT, to try and have a variety of different-sized collections for
 * various settings.
 */
public final class CollectionSizeCoverage implements Coverage {

  /**
   * One slot per parameter whose declared type is a Collection. A method with no such parameter
   * leaves this criterion empty from the start.
   */
  private final List<ArgumentSlot> slots = new ArrayList<>();

  public CollectionSizeCoverage(final Class<?>[] parameterTypes) {
    for (int i = 0; i < parameterTypes.length; i++) {
      if (Collection.class.isAssignableFrom(parameterTypes[i])) {
        slots.add(new ArgumentSlot(i));
      }
    }
  }

  /**
   * Returns the argument at the slot's index only when it is a non-null collection whose size the
   * slot would still accept. A missing argument list or a non-collection runtime value gives
   * empty.
   */
  private static Optional<Collection<?>> matchingCollection(final ArgumentSlot slot, final RunResult result) {
    if (result.args == null) {
      return Optional.empty();
    }
    final Collection<?> collection;
    try {
      collection = (Collection<?>)result.args.get(slot.index);
    } catch (final ClassCastException ex) {
      return Optional.empty();
    }
    if (collection != null && slot.accepts(collection)) {
      return Optional.of(collection);
    }
    return Optional.empty();
  }

  @Override
  public final boolean isNovel(final RunResult result) {
    // accepts never changes a slot, so isNovel has no side effects.
    return slots.stream().anyMatch(slot -> matchingCollection(slot, result).isPresent());
  }

  @Override
  public final boolean isEmpty() {
    return slots.isEmpty();
  }

  @Override
  public final void record(final RunResult result) {
    slots.forEach(slot -> matchingCollection(slot, result).ifPresent(slot::record));
  }

  static final class ArgumentSlot {
    private final int index;

    public ArgumentSlot(final int index) {
      this.index = index;
    }

    private final List<Integer> sizes = new ArrayList<>();

    /**
     * Should the passed value be recorded by this coverage as a valid value?
     *
     * @param value a passed value
     * @return whether this coverage criterion should count this value towards its overall health
     */
    public final boolean accepts(@Nullable final Collection<?> value) {
      if (value == null) {
        return false;
      }
      final int size = value.size();
      // The first size seen is always accepted. After that a size must be new and between 0 and 2.
      // For example, if the first size is 5, only 0, 1 and 2 can be added later, each once.
      if (sizes.isEmpty()) {
        return true;
      }
      // Otherwise, is it a novel size?
      return (sizes.stream().noneMatch(s -> (s.equals(size)))) && (size >= 0 && size <= 2);
    }

    /**
     * Records the given value to our internal state tracking setup. After this method has returned,
     * {@link ArgumentSlot#accepts(Collection)} calls with the same value should return {@code false}
     * @param value a value passed as this argument to the MUT at least once
     */
    public final void record(@Nullable final Collection<?> value) {
      // accepts is checked again here, so a repeated or out-of-range size leaves the list
      // unchanged.
      if (accepts(value)) {
        sizes.add(value.size());
      }
    }
  }

}
