package com.zalviren.tir.steps.model;

import com.zalviren.tir.model.code.ops.CodeElement;
import com.zalviren.tir.TirExpression;
import com.zalviren.tir.ast.stmt.Node;
import com.zalviren.tir.expr.Value;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.statements.values.Variable;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.statement.Statement;
import com.zalviren.tir.nodes.base.TirNode;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.program.execution.ExecutableUnit;
import com.zalviren.tir.steps.core.TestStep;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * One step of a test case. A step computes a value of its type (void for a statement) from the
 * steps it uses, its operands, which come earlier in the test. Steps are nodes of the test, so two
 * steps are equal only if they are the same step.
 */
public abstract class Step extends com.zalviren.tir.term.core.Term implements TestStep, Statement,
    TirNode, ExecutableUnit, Expression, Variable, Value, Node, TirExpression, CodeElement,
    Cloneable {

  private static final AtomicInteger REFERENCES = new AtomicInteger();

  private final Term type;
  private Handle reference = new Handle(REFERENCES.incrementAndGet());
  private Placement placement = Placement.DEFAULT;
  private boolean referenced;

  protected Step(final TypeInfo type) {
    this.type = (Term) Objects.requireNonNull(type, "type");
  }

  /** The type of the value the step computes; void for a statement. */
  public Term type() {
    return type;
  }

  @Override
  public Term getType() {
    return type;
  }

  public Term getTypeInfo() {
    return type;
  }

  /** The kind of step, as the JSON form names it; null for kinds that form has no name for. */
  public StepType kind() {
    return null;
  }

  public final StepType getKind() {
    return kind();
  }

  /** Calls the visit method of the visitor for this kind of step. */
  public Object accept(final StepVisitor visitor) {
    return visitor.visitOther(this);
  }

  @Override
  public final Object generateCode(final StepVisitor visitor) {
    return accept(visitor);
  }

  /** The steps this step uses, in order. */
  public List<Step> getOperands() {
    return Collections.emptyList();
  }

  /** A name that tells this step apart from every other step; copies of a test share it. */
  @Override
  public final Handle getReference() {
    return reference;
  }

  @Override
  public final Handle getHandle() {
    return reference;
  }

  @Override
  public final Handle getLocation() {
    return reference;
  }

  @Override
  public Step result() {
    return this;
  }

  @Override
  public final Placement getPlacement() {
    return placement;
  }

  @Override
  public Step inline() {
    placement = Placement.INLINE;
    return this;
  }

  @Override
  public Step inlined() {
    return inline();
  }

  @Override
  public Step asArgument() {
    return inline();
  }

  @Override
  public Step toLocal() {
    placement = Placement.LOCAL;
    return this;
  }

  @Override
  public Step toVariable() {
    return toLocal();
  }

  @Override
  public Step asVariable() {
    return toLocal();
  }

  @Override
  public Step assign() {
    return toLocal();
  }

  @Override
  public void bindTo(final Expression target) {
    reference = target.getHandle();
  }

  @Override
  public void discard() {
    inline();
  }

  @Override
  public Step resolve() {
    return this;
  }

  @Override
  public void markReferenced() {
    referenced = true;
  }

  @Override
  public void markUsed() {
    markReferenced();
  }

  @Override
  public boolean isReferenced() {
    return referenced;
  }

  /** Adds this step and, first, every step it uses, each once. */
  public final void collectParts(final Set<Step> parts) {
    if (parts.contains(this)) {
      return;
    }
    for (final Step operand : getOperands()) {
      if (operand != null) {
        operand.collectParts(parts);
      }
    }
    parts.add(this);
  }

  /** Whether the value is a constant, written as a literal. */
  public boolean isConstant() {
    return false;
  }

  /** Whether the value is a resource that must be closed at the end of the test. */
  public boolean isScoped() {
    return false;
  }

  @Override
  public boolean isMutating() {
    return false;
  }

  @Override
  public boolean needsOrdering() {
    return true;
  }

  /** A step is pure when it may be written where it is used: it need not keep its place. */
  public boolean isPure() {
    return !needsOrdering();
  }

  /** Whether the value is a mock, or the step stubs a mock. */
  @Override
  public boolean isMocked() {
    return false;
  }

  @Override
  public final boolean isMock() {
    return isMocked();
  }

  /** Whether the step only prepares the environment of the test, such as mocking a class. */
  public boolean isSetupOnly() {
    return false;
  }

  /** The type whose member the step uses; for other steps the type of its value. */
  public Term getOwnerType() {
    return type;
  }

  /**
   * Checks the step is well-formed.
   *
   * @throws TirException if it is not
   */
  public void validate() {
  }

  /** Makes the step use the second step wherever it used the first. */
  public void replaceOperand(final Step from, final Step to) {
  }

  /** Where this step creates a mock, for finding what the mock is injected into. */
  public final MockSite toMockSite() {
    return new MockSite(this, type);
  }

  /** A step that creates a mock, with the mocked type. */
  public static final class MockSite {
    private final Step step;
    private final Term mockedType;

    MockSite(final Step step, final Term mockedType) {
      this.step = step;
      this.mockedType = mockedType;
    }

    @Override
    public String toString() {
      return mockedType + " mocked by " + step.getReference();
    }
  }

  @Override
  public String toString() {
    final StepType kind = kind();
    return (kind == null ? getClass().getSimpleName() : kind.name()) + " " + reference + ": " + type
        + getOperands().stream().map(operand -> operand == null ? "null" : operand.getReference().toString())
            .collect(Collectors.joining(", ", "(", ")"));
  }

  /**
   * A step of its own with the same reference and operands, for a copy of the test that
   * {@link #replaceOperand} then changes without changing this step.
   */
  public Step copyStep() {
    try {
      return (Step) clone();
    } catch (final CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
