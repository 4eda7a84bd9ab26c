package com.zalviren.tir;

import com.zalviren.tir.steps.model.Step;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** The section of each step of a test. */
public final class TestSections {

  private final Map<Step, TestSection> sections = new IdentityHashMap<>();

  /**
   * The steps before the first act step are arranged, the act steps act, and the steps after
   * them assert.
   */
  public TestSections(final List<Step> steps, final Set<Step> actSteps) {
    TestSection current = TestSection.ARRANGE;
    for (final Step step : steps) {
      if (actSteps.contains(step)) {
        sections.put(step, TestSection.ACT);
        current = TestSection.ASSERT;
      } else {
        sections.put(step, current);
      }
    }
  }

  /** Whether any step of the test is in the section. */
  public boolean hasSection(final TestSection section) {
    return sections.containsValue(section);
  }

  /** The section of the step; empty for a step that is not in the test. */
  public Optional<TestSection> findSection(final Step step) {
    return Optional.ofNullable(sections.get(step));
  }
}
