/*
 * Narrows the candidates built by the parent constructor strategy to one whose steps contain an
 * IntermediateBool. That step's executable parameters, taken as a set of name and type pairs, must
 * equal the set of fields that ClassUtils.allFields reports for the requested class. Types that
 * ReflectionUtils.isPojo rejects get no candidates at all. Only the first matching candidate is
 * kept, and its rank is raised by five, so the result is always an empty list or a single entry.
 * collectSetterCandidates runs the same filtering, and NameTypePair supplies the value equality
 * that the set comparison depends on.
 */
package com.zalviren.fuzztest.candidates;

import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.nodes.IntermediateBool;
import com.zalviren.tir.steps.model.Step;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Attempts to build the provided POJO type with a constructor whose parameters
 * match the fields of the class by name and type.
 */
public final class FieldSetterStrategy extends ConstructorStrategy {
  public FieldSetterStrategy(
      int maxDepth,
      MethodIndex config,
      ClassLoaderTypes classLoaderTypes,
      @Nullable MockingDecider mockingDecider,
      CallProvider callProvider,
      String loaderName) {
    super(
        maxDepth,
        config,
        classLoaderTypes,
        mockingDecider,
        callProvider,
        loaderName
    );
  }

  @Override
  protected final List<ObjectProviderResult> buildSteps(
      final TirType resultType,
      final ProviderContext arguments) {
    // The check runs before the parent search, so no constructor candidates are built at all for a
    // type that is not a POJO.
    if (!ReflectionUtils.isPojo(resultType.getRawClass())) {
      return Collections.emptyList();
    }

    final List<ObjectProviderResult> steps = super.buildSteps(
        resultType,
        arguments
    );

    final Optional<ObjectProviderResult> result = steps
        .stream()
        .filter(candidate -> {
          // A candidate qualifies if any one of its IntermediateBool steps matches; other step
          // kinds are skipped.
          for (final Step assertion : candidate
              .term()
              .steps()) {
            if (assertion instanceof IntermediateBool) {
              final IntermediateBool intermediate =
                  (IntermediateBool) assertion;
              final List<String> methodParameterNames = intermediate
                  .getExecutable()
                  .getParameterNames();
              final List<Class<?>> parameterResultTypes =
                  Arrays.stream(((IntermediateBool) assertion)
                      .getExecutable()
                      .getParameterTypes())
                      .map(expression -> expression
                          .getClassInfo()
                          .getJavaClass())
                      .collect(Collectors.toList());
              final Set<NameTypePair> nameTypePairs;
              // When parameter names are unavailable or their count differs from the type count,
              // the empty set is compared instead, so such a step matches only a class that has no
              // fields.
              if (methodParameterNames == null ||
                  methodParameterNames.size() != parameterResultTypes.size()) {
                nameTypePairs = Collections.emptySet();
              } else {
                // Each name is paired with the type at the index of its first occurrence in the
                // name list.
                nameTypePairs = methodParameterNames
                    .stream()
                    .map(name -> new NameTypePair(
                        name,
                        parameterResultTypes.get(methodParameterNames.indexOf(name))
                    ))
                    .collect(StreamCollectors.toSet());
              }
              final Set<NameTypePair> fields = ClassUtils.allFields(
                  resultType.getRawClass()).stream().map(field -> new NameTypePair(
                      field.getName(),
                      field.getType()
                  )
                  ).collect(StreamCollectors.toSet());
              // This is set equality, so parameter order is ignored: a constructor (String b, int
              // a) matches fields a of type int and b of type String.
              if (nameTypePairs.equals(fields)) {
                return true;
              }
            }
          }
          return false;
        })
        .findFirst()
        .map(tlInterpolationPair -> new ObjectProviderResult(tlInterpolationPair.term(),
            tlInterpolationPair.rank() + 5, tlInterpolationPair.provider())); // adjust up the cost

    return result
        .map(Collections::singletonList)
        .orElse(Collections.emptyList());
  }

  @Override
  protected final List collectSetterCandidates(
      final TirType resultType,
      final ProviderContext searchDepth) {
    // Setter candidates are exactly the filtered constructor candidates from buildSteps.
    return buildSteps(resultType, searchDepth);
  }

  /**
   * Equality and hash code cover both name and type, so a field and a parameter with the same name
   * but different types do not match.
   */
  private static final class NameTypePair {
    private String name;
    private Class<?> type;

    public NameTypePair(final String name, final Class<?> type) {
      this.name = name;
      this.type = type;
    }

    @Override
    public final boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      final NameTypePair that = (NameTypePair) o;
      return Objects.equals(name, that.name) &&
          Objects.equals(type, that.type);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(name, type);
    }
  }
}
