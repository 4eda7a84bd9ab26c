package com.zalviren.combiner.combine.symbols;

import com.zalviren.combiner.combine.resolution.ResolverFactory;
import com.zalviren.shaded.com.github.javaparser.ast.DataKey;
import com.zalviren.shaded.com.github.javaparser.ast.type.ClassOrInterfaceType;

import java.util.Optional;

/**
 * Attached to the type names of a test unit: the written name and the resolver of the unit it was
 * written in, so the name can be resolved after the node has moved.
 */
public final class NameIndexKey {

  public static final DataKey<NameIndexKey> KEY = new DataKey<NameIndexKey>() {};

  private final ResolverFactory resolver;

  private final String name;

  public NameIndexKey(ResolverFactory resolver, String name) {
    this.resolver = resolver;
    this.name = name;
  }

  /** The key attached to a type, if any. */
  public static Optional<NameIndexKey> fromType(ClassOrInterfaceType type) {
    return type.containsData(KEY) ? Optional.of(type.getData(KEY)) : Optional.empty();
  }

  /** The qualified name that the written name stands for. */
  public Optional<String> lookup() {
    return resolver.resolve(name);
  }
}
