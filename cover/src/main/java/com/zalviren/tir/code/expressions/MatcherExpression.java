package com.zalviren.tir.code.expressions;

import com.zalviren.tir.expr.CallExpression;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.List;

/** A call of a method or constructor, as the generators inspect and rewrite it. */
public interface MatcherExpression extends CallExpression {

  /** The executable called. */
  ExecutableTerm getMethod();

  /** Same as {@link #getMethod()}. */
  ExecutableTerm method();

  /** Same as {@link #getMethod()}. */
  ExecutableTerm getExecutable();

  /** Same as {@link #getMethod()}. */
  ExecutableTerm executable();

  /** Has the call call another executable, with the same arguments. */
  void setExecutable(ExecutableInvocation executable);

  /** The argument steps. */
  List<Step> arguments();

  /** The step the method is called on; null for static calls and constructors. */
  Step getReceiver();

  /** Same as {@link #getReceiver()}. */
  Step receiver();

  boolean hasReceiver();

  /** Marks the call as the one whose value is the result of the function under test. */
  void markAsResult();

  /** The call itself, as a call. */
  MatcherExpression toCall();
}
