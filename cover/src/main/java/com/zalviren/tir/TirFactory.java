package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.List;

/** The writer the value translators of the fuzz engine build calls and their arguments with. */
public class TirFactory extends TestWriter {

  protected TirFactory(final ClassLoaderTypes types) {
    super(types);
  }

  public static TirFactory create(final ClassLoaderTypes types) {
    return new TirFactory(types);
  }

  public TirExpression staticCall(final ExecutableInvocation method, final List<?> arguments) {
    return (TirExpression) invokeStatic(method, arguments.toArray(new Expression[0]));
  }

  public TirExpression constructorCall(final ExecutableInvocation constructor, final List<?> arguments) {
    return (TirExpression) construct(constructor, arguments.toArray(new Expression[0]));
  }

  public TirExpression instanceCall(final ExecutableInvocation method, final Expression receiver,
      final List<?> arguments) {
    return (TirExpression) invoke(method, receiver, arguments.toArray(new Expression[0]));
  }

  /** The steps written and the value, which they compute. */
  public TirValue build(final Expression value) {
    return new TirValue(collect(value), value);
  }

  /** Same as {@link #build(Expression)}. */
  public ExpressionTree toTree(final Expression value) {
    return new ExpressionTree(collect(value), value);
  }

  /** What the factory has built, for another factory to build on. */
  public ProofSet getProofs() {
    return new ProofSet(statements());
  }

  /** Builds on what another factory built: its values come first and are used as they are. */
  public void addProofs(final ProofSet proofs) {
    proofs.getValues().forEach(this::include);
  }
}
