package com.zalviren.tir.steps.mock;

import com.zalviren.tir.step.SetupStep;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Names classes that mocks must load from the system class loader. */
public class MockDeferToSystemLoader extends Step implements SetupStep {

  private final List<String> classes;

  public MockDeferToSystemLoader(final TypeInfo voidType, final List<String> classes) {
    super(voidType);
    this.classes = Collections.unmodifiableList(new ArrayList<>(classes));
  }

  @Override
  public boolean isSetupOnly() {
    return true;
  }

  public List<String> getClasses() {
    return classes;
  }

  @Override
  public StepType kind() {
    return StepType.mockDeferToSystemLoader;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
