package com.zalviren.tir.term.core;

import com.zalviren.tir.ast.statement.TirStatement;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.steps.model.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A value of a test with the steps that compute it, in order: what the fuzz engine's providers
 * build and hand around before it is added to a test. Every step is the term of itself alone. As
 * an expression a term is its result.
 */
public class Term implements Expression, TirStatement {

  private final List<Step> statements;
  private final Expression result;

  /**
   * @param statements the steps, in order; every one a {@link Step}
   * @param result the expression among them, or used by them, whose value the term is
   */
  public Term(final List<?> statements, final Expression result) {
    final List<Step> steps = new ArrayList<>();
    for (final Object statement : statements) {
      steps.add((Step) statement);
    }
    this.statements = Collections.unmodifiableList(steps);
    this.result = Objects.requireNonNull(result, "result");
  }

  /** A step is its own term: this constructor is for steps only. */
  protected Term() {
    this.statements = null;
    this.result = null;
  }

  /** The expression alone, as a term: its steps and itself as the value. */
  public static Term of(final Expression expression) {
    return new Term(((Term) expression).statements(), expression);
  }

  /**
   * The term for a test whose types the given class loader types resolve. The steps name the
   * classes of the code under test, which that class loader loads, so the term stands as it is.
   */
  public Term rebind(final ClassLoaderTypes types) {
    return this;
  }

  /** The steps, in order. */
  public List<Step> statements() {
    return statements == null ? Collections.singletonList((Step) this) : statements;
  }

  /** Same as {@link #statements()}. */
  public List<Step> steps() {
    return statements();
  }

  /** Same as {@link #statements()}. */
  public List<Step> getStatements() {
    return statements();
  }

  /** The expression whose value the term is. */
  public Expression result() {
    return result == null ? this : result;
  }

  /** Same as {@link #result()}. */
  public Expression getResult() {
    return result();
  }

  /** Same as {@link #result()}. */
  public Expression getExpression() {
    return result();
  }

  /** Same as {@link #result()}. */
  public Expression expression() {
    return result();
  }

  /** The steps the term consists of and every step they use, each once. */
  public Set<Step> getParts() {
    final Set<Step> parts = new LinkedHashSet<>();
    for (final Step step : statements()) {
      step.collectParts(parts);
    }
    return parts;
  }

  @Override
  public com.zalviren.tir.term.executable.Term type() {
    return result().type();
  }

  @Override
  public com.zalviren.tir.term.executable.Term getType() {
    return type();
  }

  @Override
  public Reference getReference() {
    return result().getReference();
  }

  @Override
  public Handle getHandle() {
    return result().getHandle();
  }

  @Override
  public Handle getLocation() {
    return result().getLocation();
  }

  @Override
  public Placement getPlacement() {
    return result().getPlacement();
  }

  @Override
  public Expression inline() {
    result().inline();
    return this;
  }

  @Override
  public Expression inlined() {
    return inline();
  }

  @Override
  public Expression asArgument() {
    return inline();
  }

  @Override
  public Expression toLocal() {
    result().toLocal();
    return this;
  }

  @Override
  public Expression toVariable() {
    return toLocal();
  }

  @Override
  public Expression asVariable() {
    return toLocal();
  }

  @Override
  public Expression assign() {
    return toLocal();
  }

  @Override
  public Expression resolve() {
    return result().resolve();
  }

  @Override
  public void markReferenced() {
    result().markReferenced();
  }

  @Override
  public void bindTo(final Expression target) {
    result().bindTo(target);
  }

  @Override
  public void markUsed() {
    markReferenced();
  }

  @Override
  public boolean isReferenced() {
    return result().isReferenced();
  }

  @Override
  public boolean isMocked() {
    return ((TirStatement) result()).isMocked();
  }

  @Override
  public boolean isMock() {
    return isMocked();
  }

  @Override
  public String toString() {
    return statements() + " -> " + result().getReference();
  }
}
