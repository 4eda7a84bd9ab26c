package com.zalviren.fuzztest.generation;

import com.zalviren.cover.synthesis.CaseGenerator;
import com.zalviren.cover.synthesis.GeneratedCase;
import com.zalviren.cover.synthesis.GenerationState;
import com.zalviren.tir.ast.stmt.Node;
import com.zalviren.tir.model.TargetMethod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Merges the cases of all generators. A composite with no generators yields an empty list.
 */
public final class CompositeGenerator implements CaseGenerator {

  private List<CaseGenerator> generators = new ArrayList<>();

  public final void addGenerator(final CaseGenerator generator) {
    this.generators.add(generator);
  }

  @Override
  public final List<GeneratedCase> generate(final Node expectedType,
      final TargetMethod scenario, final GenerationState state) {
    // distinct runs after the reverse sort, so of equal cases the first in sorted order is kept.
    return generators.stream()
        .flatMap(generator -> generator.generate(expectedType, scenario, state).stream())
        .sorted(Comparator.reverseOrder())
        .distinct()
        .collect(Collectors.toList());
  }
}
