/*
 * Turns a requested type model into ranked type hints that name concrete types to instantiate. A
 * concrete type maps to itself with rank 1. An abstract class or interface uses the subtypes the
 * hierarchy knows; failing that, a SubtypeIndex is asked for implementation class names. Those
 * names are loaded and converted to models, and any name that fails either step is dropped.
 * wrapTypes ranks hints by position.
 */
package com.zalviren.fuzztest.candidates;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.cover.commons.reflect.TypeNames;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.TypeHint;
import com.zalviren.cover.provider.TypeProvider;
import com.zalviren.fuzztest.selection.MethodSelector;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ImplementationFinder implements TypeProvider {
  private final MethodIndex oracle;

  private final MethodSelector selector;

  private final InstantiateTypeParameters hierarchy;

  private final ClassLoader classLoader;

  public ImplementationFinder(final ClassLoaderTypes classLoaderTypes,
    final MethodIndex oracle,
    final InstantiateTypeParameters hierarchy) {
    this.oracle = oracle;
    this.hierarchy = hierarchy;
    this.selector = new MethodSelector();
    this.classLoader = classLoaderTypes.classLoader();
  }

  public Optional<Class<?>> loadClass(final String name) {
    // The false flag loads the class without running its static initializer, and Optional.empty()
    // is given as the alternative result.
    return AbsorbLinkageErrors.run(
      () -> Optional.of(Class.forName(name, false, this.classLoader)), Optional.empty());
  }

  public Optional<TypeFactory> toTypeModel(final Class<?> cls) {
    return AbsorbLinkageErrors.run(() -> Optional.of(this.hierarchy.toModel(cls)), Optional.empty());
  }

  @Override
  public final List<TypeHint> provide(
    TypeModel model, Object implemento) {
    final TypeFactory type = (TypeFactory) model;
    if (ModelAttributeNames.isAbstractOrInterface(type)
      && type.hasKnownSubtypes()) {
      return wrapTypes(
        hierarchy.subtypesOf((TirMethod) type)
          .collect(Collectors.toList()));
    }
    if (!ModelAttributeNames.isAbstractOrInterface(type)) {
      return Collections.singletonList(new TypeHint(type, 1, this));
    }
    assert type instanceof TirMethod
      : "interfaces and abstract classes are classes, but we got " + type;
    // Scoped to the package of the method under test; at most 15 names are computed, though
    // entries from SubtypeIndex's fixed table come back whole.
    List<String> names = new SubtypeIndex(oracle, selector, packageOf(implemento))
      .implementationsOf(((TirMethod) type).declaredClass(), 15);
    // With no names found, the caller gets no hints rather than the abstract type itself.
    if (names.isEmpty()) {
      return Collections.emptyList();
    }
    return wrapTypes(
      names
        .stream()
          .map(this::loadClass)
          .filter(Optional::isPresent)
          .map(Optional::get)
          .map(this::toTypeModel)
          .flatMap(Optionals::streamOf)
          .collect(Collectors.toList()));
  }

  /** The package of the method under test that the context's value is for; empty if unknown. */
  private static String packageOf(final Object context) {
    return context instanceof ProviderContext
        && ((ProviderContext) context).getMethodIdentifier() != null
        ? TypeNames.packageNameOf(((ProviderContext) context).getMethodIdentifier().getClassName())
        : "";
  }

  private List<TypeHint> wrapTypes(List<TypeFactory> types) {
    int size = types.size();
    // For example, three types get ranks 3, 2 and 1, so the first type listed ranks highest; empty
    // input gives an empty list.
    return IntStream.range(0, size)
      .mapToObj(i -> new TypeHint(types.get(i), size - i, this))
      .collect(Collectors.toList());
  }
}
