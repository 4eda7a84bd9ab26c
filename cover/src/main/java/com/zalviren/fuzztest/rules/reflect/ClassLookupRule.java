/*
 * Supplies values for a type by finding its subtypes within the class named by the current method
 * identifier, looked up in the method index. When the type is Class and the call is Class.forName,
 * it searches the class of the value held two context levels up instead. At most maxValues
 * subtypes become terms built with defaults up to maxDepth. A missing identifier, a failed lookup
 * or any thrown exception yields an empty list.
 */
package com.zalviren.fuzztest.rules.reflect;

import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.index.ClassIndex;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.term.executable.Term;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class ClassLookupRule extends AbstractValueProvider<ProviderContext> {
  private Logger logger = LoggerFactory.getLogger(ClassLookupRule.class);

  private final int maxValues;
  private final int maxDepth;
  private final MethodIndex classPool;

  /**
   * Generator of classes
   * @param classPool class index
   * @param classLoaderProvider used to load classes
   * @param maxDepth maximum generation depth
   * @param maxValues maximum number of values to generate for a type
   */
  public ClassLookupRule(
    MethodIndex classPool, ClassLoaderTypes classLoaderProvider,
    int maxDepth, int maxValues
  ) {
    super(classLoaderProvider);
    this.maxDepth = maxDepth;
    this.classPool = Objects.requireNonNull(classPool);
    this.maxValues = maxValues;
  }

  @Override
  protected final Class<?> getValueClass() { return ProviderContext.class; }

  private List<ObjectProviderResult> collectValues(
    Term type, ProviderContext context
  ) {
    // Without a method identifier there is no class to search, so nothing is produced.
    if (context.getMethodIdentifier() == null) {
      return Collections.emptyList();
    }
    try {
      ClassIndex ptc = classPool.findClass(context.getMethodIdentifier().className);

      // Only a Class-typed value requested for java.lang.Class.forName switches which class is
      // searched.
      if (type.equals(ModelAttributeNames.CLASS_TYPE)
        && context.getMethodIdentifier() != null
        && context.getMethodIdentifier().className.equals("java.lang.Class")
        && context.getMethodIdentifier().methodName.equals("forName")) {
        // Reads the grandparent context's value as a TirType; a missing level or a value of
        // another kind throws, and the exception is caught below.
        ptc = classPool.findClass(((TirType) context.getParent()
          .getParent().getValue()).getTypeClass().getName());
      }

      if (ptc != null) {
        Optional<Class> leaf = ((TypeFactory) type).getLoadedClass();
        // The type must have a loaded class, and the searched class must be a subtype of it;
        // otherwise nothing is produced.
        if (leaf.isPresent() && ptc.isSubtypeOf(leaf.get())) {
          TypeFactory newType = type;
          // With maxValues 3 and five subtypes, only the first three, in the order subtypesOf
          // returns them, are used.
          Stream<?> classes = ptc.subtypesOf(leaf.get())
            .stream()
            .limit(maxValues);
          return TermFactory.createTermsWithDefaults(
            newType, classes.toArray(), maxDepth, this
          );
        }
      }
    } catch (Exception e) {
      // a failed lookup yields no values
    }
    return Collections.emptyList();
  }

  @Override
  protected final List<ObjectProviderResult> generateValues(
    Term type, ProviderContext context
  ) {
    return collectValues(type, context);
  }
}
