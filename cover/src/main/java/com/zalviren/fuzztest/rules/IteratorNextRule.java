package com.zalviren.fuzztest.rules;

import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.GeneratedInput;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.fuzztest.generation.AbstractCaseGenerator;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.expr.call.InvocationResult;
import com.zalviren.tir.expr.value.ValueExpression;
import com.zalviren.tir.expr.value.arg.ExpressionArgument;
import com.zalviren.tir.expr.value.arg.LiteralArgument;
import com.zalviren.tir.model.MethodInfo;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Generate cases for no-argument next() methods.
 */
public final class IteratorNextRule extends AbstractCaseGenerator {

  /**
   * New instance.
   *
   * @param classLoaderProvider The class loader to use to make types.
   * @param index Method index.
   * @param matcherSettings Settings for matchers of results.
   */
  public IteratorNextRule(
    ClassLoaderTypes classLoaderProvider,
    MethodIndex index,
    ResultMatcherSettings matcherSettings
  ) {
    super(classLoaderProvider, index, matcherSettings, 10);
  }

  @Override
  public final List<GeneratedInput> generateInputs(
    ValueExpression instance, MethodInfo method,
    ProviderContext exceptionTypes
  ) {
    // Only a method named next, taking no parameters and returning a reference type, qualifies.
    // Primitive-returning next methods are skipped.
    if (
      !method.getName().equals("next")
      || !method.getReturnType().isReference()
      || method.getParameterTypes().length != 0
    ) {
      return Collections.emptyList();
    }
    ExpressionBuilder builder = ExpressionBuilder.create(this.method);

    ExecutableInvocation nextMethod = ExecutableInvocation.of(method);
    // The three fixed boolean literals are built in this order; next takes no arguments, so none are passed.
    List<ExpressionArgument> params =
      Arrays.asList(
        new LiteralArgument(builder.booleanValue(true)),
        new LiteralArgument(builder.booleanValue(true)),
        new LiteralArgument(builder.booleanValue(false))
      );
    InvocationResult call =
      builder.invocation(nextMethod, instance, Collections.emptyList(), Collections.emptyList());
    // Always exactly one case, with weight 10.
    return Collections.singletonList(new GeneratedInput(builder.build(call), 10, this));
  }
}
