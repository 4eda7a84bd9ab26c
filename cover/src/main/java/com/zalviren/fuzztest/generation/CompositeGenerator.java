/*
 * Fans a request out to every registered case generator and concatenates their inputs. It then
 * sorts them from greatest to least in GeneratedInput's natural order and drops duplicates,
 * keeping the first occurrence after sorting.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.cover.provider.CaseGenerator;
import com.zalviren.cover.provider.GeneratedInput;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.tir.expr.value.ValueExpression;
import com.zalviren.tir.model.MethodInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class CompositeGenerator implements CaseGenerator {

  private List<CaseGenerator> generators = new ArrayList<>();

  /**
   * Generators are queried in the order added; because the result is re-sorted, that order only
   * shows among inputs that compare as equal.
   */
  public final void addGenerator(final CaseGenerator generator) {
    this.generators.add(generator);
  }

  @Override
  public final List<GeneratedInput> generateInputs(final ValueExpression expectedType,
      final MethodInfo scenario, final ProviderContext state) {
    return generators.stream()
        .flatMap(generator -> generator.generateInputs(expectedType, scenario, state).stream())
        .sorted(Comparator.reverseOrder())
        .distinct()
        .collect(Collectors.toList());
  }
}
