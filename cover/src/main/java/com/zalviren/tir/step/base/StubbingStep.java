package com.zalviren.tir.step.base;

import com.zalviren.tir.step.stub.StubSetupStep;
import com.zalviren.tir.terms.model.StubbingTerm;
import com.zalviren.tir.code.mocks.parts.ArgumentMatcher;
import com.zalviren.tir.code.mocks.parts.KeyHolderAnswerAction;
import com.zalviren.tir.code.mocks.parts.MockAction;
import com.zalviren.tir.code.mocks.parts.ReturnAction;
import com.zalviren.tir.code.mocks.parts.ThrowAction;
import com.zalviren.tir.steps.base.mocking.ActionSpec;
import com.zalviren.tir.steps.base.mocking.MatcherSpec;
import com.zalviren.tir.steps.base.mocking.ReturnActionSpec;
import com.zalviren.tir.steps.base.mocking.ThrowActionSpec;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** A step that sets up how a mock answers calls of one of its methods. */
public abstract class StubbingStep extends Step implements StubbingTerm, StubSetupStep {

  private final ExecutableTerm stubbedMethod;
  private final List<ArgumentMatcher> matchers;
  private List<MockAction> actions;

  protected StubbingStep(final ExecutableTerm stubbedMethod, final List<? extends ArgumentMatcher> matchers, final List<? extends MockAction> actions) {
    super(ClassTypeTerm.of(void.class).build());
    this.stubbedMethod = stubbedMethod;
    this.matchers = Collections.unmodifiableList(new ArrayList<>(matchers));
    this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
  }

  /** The matchers, as test files give them. */
  public final List<MatcherSpec> getMatchers() {
    return matchers.stream().map(MatcherSpec.class::cast).collect(Collectors.toList());
  }

  /** The actions, as test files give them. */
  public final List<ActionSpec> getActions() {
    return actions.stream().map(ActionSpec.class::cast).collect(Collectors.toList());
  }

  public ExecutableTerm stubbedMethod() {
    return stubbedMethod;
  }

  public List<ArgumentMatcher> argumentMatchers() {
    return matchers;
  }

  public List<MockAction> actions() {
    return actions;
  }

  /** The step stubbed on, then the steps whose values the actions return or throw. */
  protected final List<Step> withActionValues(final Step target) {
    final List<Step> operands = new ArrayList<>();
    operands.add(target);
    for (final MockAction action : actions) {
      if (action instanceof ReturnActionSpec) {
        operands.add(((ReturnActionSpec) action).value);
      } else if (action instanceof ThrowActionSpec) {
        operands.add(((ThrowActionSpec) action).exception);
      } else if (action instanceof KeyHolderAnswerAction) {
        operands.add(((KeyHolderAnswerAction) action).generatedKey);
      }
    }
    return operands;
  }

  /** The actions return, throw or store the value of the other step where they used the one. */
  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    actions = actions.stream()
        .map(action -> action instanceof ReturnActionSpec && ((ReturnActionSpec) action).value == from
            ? new ReturnAction(to)
            : action instanceof ThrowActionSpec && ((ThrowActionSpec) action).exception == from
                ? new ThrowAction(to)
                : action instanceof KeyHolderAnswerAction
                    && ((KeyHolderAnswerAction) action).generatedKey == from
                    ? new KeyHolderAnswerAction(to) : action)
        .collect(Collectors.toList());
  }

  /** The value is a mock, or the step stubs one. */
  @Override
  public boolean isMocked() {
    return true;
  }

  /** The mock stubbed: the step the stubbed method is called on; none for a static method. */
  @Override
  public Step getMock() {
    return getOperands().isEmpty() ? null : getOperands().get(0);
  }

  /** Same as {@link #stubbedMethod()}. */
  @Override
  public ExecutableTerm getInvocation() {
    return stubbedMethod();
  }
}
