package com.zalviren.tir.steps;

import com.zalviren.tir.ast.call.ResultActionExpression;
import com.zalviren.tir.ast.statements.Call;
import com.zalviren.tir.expression.ObjectReference;
import com.zalviren.tir.expr.values.ObjectExpression;
import com.zalviren.tir.expr.call.InvocationResult;
import com.zalviren.tir.expr.MatcherCall;
import com.zalviren.tir.step.core.MemberAccessStep;
import com.zalviren.tir.TirException;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.steps.base.CallStep;
import com.zalviren.tir.steps.members.MemberStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** A call of a method or constructor with the argument steps. */
public abstract class InvocationStep extends ActStep implements CallStep, MemberStep, MatcherExpression, MemberAccessStep, MatcherCall, InvocationResult , ObjectExpression , ObjectReference , Call, ResultActionExpression, com.zalviren.tir.model.code.ops.MemberElement {

  private ExecutableTerm method;
  private List<Step> arguments;
  private boolean result;

  protected InvocationStep(final ExecutableTerm method, final List<Step> arguments) {
    super(method.getReturnType());
    this.method = method;
    this.arguments = Collections.unmodifiableList(new ArrayList<>(arguments));
  }

  /** The step whose value the call is made on; none for static calls and constructors. */
  @Override
  public final Step issuer() {
    return getReceiver();
  }

  /** Whether the call has a receiver step. */
  public final boolean hasReceiver() {
    return getReceiver() != null;
  }

  /** The step the called member belongs to: the receiver, none for static calls. */
  public final Step getOwner() {
    return getReceiver();
  }

  @Override
  public Term getOwnerType() {
    return method.getDeclaringType();
  }

  @Override
  public List<Step> getOperands() {
    final List<Step> operands = new ArrayList<>();
    if (hasReceiver()) {
      operands.add(getReceiver());
    }
    operands.addAll(arguments);
    return operands;
  }

  /** The argument count must fit the parameters, which a varargs parameter makes open-ended. */
  @Override
  public void validate() {
    final int parameters = method.getParameterCount();
    if (method.isVarArgs() ? arguments.size() < parameters - 1 : arguments.size() != parameters) {
      throw new TirException(this + " passes " + arguments.size() + " arguments to " + method);
    }
  }

  public ExecutableTerm method() {
    return method;
  }

  public ExecutableTerm getMethod() {
    return method;
  }

  @Override
  public ExecutableTerm getExecutable() {
    return method;
  }

  @Override
  public ExecutableTerm executable() {
    return method;
  }

  /** Has the call call another executable, with the same arguments. */
  @Override
  public void setExecutable(final ExecutableInvocation executable) {
    this.method = (ExecutableTerm) executable;
  }

  @Override
  public Step receiver() {
    return getReceiver();
  }

  public ExecutableTerm getMethodRef() {
    return method;
  }

  public ExecutableTerm getSignature() {
    return method;
  }

  public List<Step> arguments() {
    return arguments;
  }

  /** The argument steps, as any of the interfaces every step implements. */
  @Override
  @SuppressWarnings("unchecked")
  public <S> List<S> getArguments() {
    return (List<S>) arguments;
  }

  public Step getReceiver() {
    return null;
  }

  /** Only instance calls have a receiver to replace. */
  @Override
  public void setReceiver(final Expression receiver) {
    throw new IllegalStateException(this + " is not called on a receiver");
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    arguments = arguments.stream().map(step -> step == from ? to : step).collect(Collectors.toList());
  }

  /** Marks the call as the one whose value is the result of the function under test. */
  public void markAsResult() {
    result = true;
  }

  /** Same as {@link #isResult()}: the call is flagged as the call of the function under test. */
  public boolean isTargetCall() {
    return result;
  }

  /** Whether the call is marked as the result of the function under test. */
  public boolean isResult() {
    return result;
  }

  /** The executable called; same as {@link #getMethod()}. */
  public ExecutableTerm getInvocation() {
    return method;
  }

  /** The type of the value the method returns. */
  public Term returnType() {
    return method.getReturnType();
  }

  /** The class that declares the method. */
  public Class<?> declaringClass() {
    return method.getExecutable().getDeclaringClass();
  }

  @Override
  public Class<?> getDeclaringClass() {
    return declaringClass();
  }

  public String methodName() {
    return method.getName();
  }

  /** A call reads no field; see {@link com.zalviren.tir.expr.access.FieldAccess} for reads. */
  public boolean isFieldAccess() {
    return false;
  }

  /** The steps the call uses: its receiver, if any, and its arguments. */
  public <S> List<S> getChildren() {
    @SuppressWarnings("unchecked")
    final List<S> children = (List<S>) getOperands();
    return children;
  }

  @Override
  public InvocationStep inline() {
    super.inline();
    return this;
  }

  @Override
  public InvocationStep inlined() {
    super.inlined();
    return this;
  }

  @Override
  public InvocationStep asArgument() {
    super.asArgument();
    return this;
  }

  @Override
  public InvocationStep toLocal() {
    super.toLocal();
    return this;
  }

  @Override
  public InvocationStep toVariable() {
    super.toVariable();
    return this;
  }

  @Override
  public InvocationStep asVariable() {
    super.asVariable();
    return this;
  }

  @Override
  public InvocationStep assign() {
    super.assign();
    return this;
  }

  @Override
  public InvocationStep resolve() {
    super.resolve();
    return this;
  }

  /** The call, as the expression of its value. */
  @Override
  public InvocationStep getExpression() {
    return this;
  }

  /** The call itself, as a call. */
  public InvocationStep toCall() {
    return this;
  }

  /** The call itself, as an expression whose value is an object. */
  public ObjectExpression asObjectExpression() {
    return this;
  }
}
