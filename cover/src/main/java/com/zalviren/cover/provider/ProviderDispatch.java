package com.zalviren.cover.provider;

import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Asks value providers for the call of an executable: its arguments (and, for an instance method,
 * its receiver) are the values the provider offers, one level deeper than the call's context, each
 * asked for as a parameter of the executable, under its name where the class file holds the names.
 */
public final class ProviderDispatch {
  private ProviderDispatch() {}

  /**
   * Runs a request to one provider of a chain.
   *
   * @param request asks the provider for a value of the call's result type (which, for a
   *     constructor, asks for the same call again): not used
   * @param provider the provider asked
   * @param generationContext the generation context of the chain
   * @param executable the executable whose call is asked for
   * @param context the context of the call
   * @return the term of the call, if the provider offers all its values
   */
  public static Optional<Term> dispatch(
      final Supplier<Optional<Term>> request,
      final ResultMatcherSettings provider,
      final Object generationContext,
      final ExecutableInvocation executable,
      final ProviderContext context) {
    final ExecutableTerm method = (ExecutableTerm) executable;
    if (method.isConstructor() || method.isStatic()) {
      return dispatchDirect(provider, generationContext, executable, context)
          .map(call -> call.apply(null));
    }
    final Optional<Term> receiver = provider.provideObject(
        method.getDeclaringType(), context.increaseDepth(-1).build()).map(ObjectProviderResult::term);
    return receiver.flatMap(target -> dispatchDirect(provider, generationContext, executable, context)
        .map(call -> {
          final Term callTerm = call.apply(target.getResult());
          final List<Object> steps = new ArrayList<>(target.statements());
          steps.addAll(callTerm.statements());
          return new Term(steps, callTerm.getResult());
        }));
  }

  /**
   * The call of the executable on a receiver given later, with the arguments the provider offers.
   */
  public static Optional<Function<Expression, Term>> dispatchDirect(
      final ResultMatcherSettings provider,
      final Object generationContext,
      final ExecutableInvocation executable,
      final ProviderContext context) {
    final ExecutableTerm method = (ExecutableTerm) executable;
    final List<Term> arguments = new ArrayList<>();
    final com.zalviren.tir.term.executable.Term[] types = method.getParameterTypes();
    final List<String> names = method.getParameterNames();
    for (int i = 0; i < types.length; i++) {
      final Optional<ObjectProviderResult> argument = provider.provideObject(types[i], context
          .increaseDepth(-1).setMethodIdentifier(method.getMethodId())
          .setParameterName(names == null || names.size() < types.length ? null : names.get(i))
          .build());
      if (!argument.isPresent()) {
        return Optional.empty();
      }
      arguments.add(argument.get().term());
    }
    return Optional.of(receiver -> {
      final TestWriter writer = TestWriter.create((ClassLoaderTypes) generationContext);
      arguments.forEach(writer::append);
      final Expression call = writer.invoke(method, receiver,
          arguments.stream().map(Term::getResult).toArray(Expression[]::new));
      return new Term(writer.statements(), call);
    });
  }
}
