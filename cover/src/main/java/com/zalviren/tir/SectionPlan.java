package com.zalviren.tir;

import com.zalviren.tir.steps.model.Step;

import java.util.Optional;

/** Which section each step of a test is written in, and which steps need a variable. */
public final class SectionPlan {

  private final TestSections sections;

  public SectionPlan(final TestSections sections) {
    this.sections = sections;
  }

  /** Whether any step of the test is written in the section. */
  public boolean hasSection(final TestSection section) {
    return sections.hasSection(section);
  }

  public Optional<TestSection> sectionOf(final Step step) {
    return sections.findSection(step);
  }

  /** Whether the value of the step is worth a variable of its own: it is no constant. */
  public boolean needsVariable(final Step step) {
    return !step.isConstant();
  }
}
