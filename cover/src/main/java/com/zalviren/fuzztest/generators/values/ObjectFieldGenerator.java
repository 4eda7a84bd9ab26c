package com.zalviren.fuzztest.generators.values;

import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.fuzztest.generation.CandidateRanker;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.TermBuilder;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Objects of the classes the class filter accepts (the beans of a Spring context), created with
 * their public no-argument constructor and filled field by field with the ranker's best value for
 * each field. A bean the method filter selects (one that initialises itself once its properties
 * are set) then gets its {@code afterPropertiesSet} call.
 */
public final class ObjectFieldGenerator extends AbstractValueProvider<ProviderContext> {

  private final Predicate<TirMethod> classFilter;
  private final Predicate<TirMethod> methodFilter;
  private final int rank;
  private final CandidateRanker ranker;

  /** The method index is not needed: the fields come from reflection. */
  public ObjectFieldGenerator(
      final Predicate<TirMethod> classFilter,
      final Predicate<TirMethod> methodFilter,
      final ClassLoaderTypes types,
      final int rank,
      final CandidateRanker ranker,
      final MethodIndex index) {
    super(types);
    this.classFilter = classFilter;
    this.methodFilter = methodFilter;
    this.rank = rank;
    this.ranker = ranker;
  }

  @Override
  protected Class<?> getValueClass() {
    return ProviderContext.class;
  }

  @Override
  protected List<ObjectProviderResult> generateValues(
      final Term type, final ProviderContext context) {
    if (!(type instanceof TirMethod)
        || context.getMaxConstructionDepth() <= 0
        || !classFilter.test((TirMethod) type)) {
      return Collections.emptyList();
    }
    final Class<?> clazz = ((TirMethod) type).resolveClass();
    if (!hasPublicNoArgsConstructor(clazz)) {
      return Collections.emptyList();
    }
    final TermBuilder builder = TermBuilder.create(types);
    final Expression object = builder.newInstance(type, "()V");
    for (final Field field : ClassUtils.allFields(clazz)) {
      if (ReflectionUtils.isStatic(field) || ReflectionUtils.isFinal(field)) {
        continue;
      }
      // A field without a value keeps the one its constructor gave it.
      ranker
          .provideObject(
              TirMethod.of(field.getType()),
              context.<ProviderContext>increaseDepth(-1).setFieldName(field.getName()).build())
          .ifPresent(
              value -> {
                builder.append(value.term());
                builder.assignField(field, object, value.term().result());
              });
    }
    if (methodFilter != null && methodFilter.test((TirMethod) type)) {
      builder.invokeMethod(type, "afterPropertiesSet", "()V", object);
    }
    return Collections.singletonList(new ObjectProviderResult(builder.build(object), rank, this));
  }

  private static boolean hasPublicNoArgsConstructor(final Class<?> clazz) {
    try {
      return !Modifier.isAbstract(clazz.getModifiers())
          && Modifier.isPublic(clazz.getConstructor().getModifiers());
    } catch (NoSuchMethodException | LinkageError e) {
      return false;
    }
  }
}
