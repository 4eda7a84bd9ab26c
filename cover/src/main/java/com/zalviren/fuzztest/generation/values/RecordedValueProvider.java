package com.zalviren.fuzztest.generation.values;

import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.provider.TypeHint;
import com.zalviren.cover.provider.TypeProvider;
import com.zalviren.fuzztest.values.RecordedValuesStore;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Types recorded while tests ran: the classes the code under test checked values against with
 * {@code instanceof} or cast them to. For a requested type, those of its proper subtypes, in the
 * order they were first recorded, so that the fuzzer offers values the code can tell apart.
 */
public final class RecordedValueProvider implements TypeProvider {

  private final RecordedValuesStore store;
  private final MethodIndex index;
  private final int rank;
  private final int limit;

  /** The recorded classes load through the index's class loader; the types are not needed. */
  public RecordedValueProvider(
      final RecordedValuesStore store,
      final MethodIndex index,
      final ClassLoaderTypes types,
      final int rank,
      final int limit) {
    this.store = store;
    this.index = index;
    this.rank = rank;
    this.limit = limit;
  }

  @Override
  public List<TypeHint> provide(final TypeModel type, final Object context) {
    final List<TypeHint> hints = new ArrayList<>();
    final Class<?> requested = type.runtimeClass().orElse(null);
    if (requested == null || requested.isPrimitive()) {
      return hints;
    }
    final Set<String> names = new LinkedHashSet<>();
    for (final Runtime.RecordedValues values : store.allValues()) {
      if (values.instanceOfOrCastClasses != null) {
        names.addAll(values.instanceOfOrCastClasses);
      }
    }
    for (final String name : names) {
      if (hints.size() >= limit) {
        break;
      }
      final Class<?> recorded = load(name);
      if (recorded != null && recorded != requested && requested.isAssignableFrom(recorded)) {
        hints.add(new TypeHint(TirMethod.of(recorded), rank, this));
      }
    }
    return hints;
  }

  private Class<?> load(final String name) {
    try {
      return Class.forName(name.replace('/', '.'), false, index.getClassLoader());
    } catch (ClassNotFoundException | LinkageError e) {
      return null;
    }
  }
}
