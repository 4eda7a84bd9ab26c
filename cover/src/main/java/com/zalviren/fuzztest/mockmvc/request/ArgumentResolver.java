/*
 * Builds the expression for one argument of an endpoint call and writes any statements it needs
 * into the given writer. Types are tried in a fixed order: immediate types (primitives, enums,
 * boxed values and the string and object model types) through the settings' object provider; types
 * in the ParameterSource table through a ParameterSource; Optional types, unwrapping an immediate
 * first type argument; then, after an access check, a settings provider match, falling back to
 * writer.createInstance. Each provider term is added to the writer before its result expression is
 * returned, so the returned expression always refers to a statement already written.
 */
package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.message.limitation.ClassNotAccessibleMessage;
import com.zalviren.fuzztest.rules.ParameterSource;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Optional;

public class ArgumentResolver {
  /**
   * The TypeFactory is cast to TirMethod in the immediate branches, so immediate types must arrive
   * as TirMethod instances or the cast throws ClassCastException.
   */
  public static Expression resolveArgument(
      final TypeFactory param,
      final TestWriter writer,
      final ResultMatcherSettings settings,
      final ExecutableInvocation endpointCall,
      MethodIndex index) {

    // The declaring type is only used for its access scope in the accessibility check and the
    // error message.
    final TirMethod endpoint = endpointCall.declaringType();

    if (param.isPrimitive()
        || param.isEnum()
        || ((Object) param).equals(ModelAttributeNames.OBJECT)
        || ((Object) param).equals(ModelAttributeNames.STRING)
        || param.isBoxed()) {
      // Unlike the later branches, a failed lookup here does not fall back to createInstance:
      // resolveImmediate throws instead.
      return resolveImmediate(settings, endpointCall, (TirMethod) param, writer);
    }

    if (ParameterSource.SUPPORTED_TYPES.containsKey(param.runtimeClass().orElse(null))) {
      // Return a random input.
      Optional<Term> sourceHandle =
          new ParameterSource(0, writer.types())
              .provide(param, ProviderContext.<ProviderContext>builder(0, endpointCall).build()).stream()
              .findFirst()
              .map(ObjectProviderResult::term);
      sourceHandle.ifPresent(writer::addStatement);
      // When the ParameterSource provides nothing, no statement is written and the caller receives
      // null.
      return sourceHandle.map(Term::result).orElse(null);
    }

    if (param.runtimeClass().filter(Optional.class::equals).isPresent()) {
      // An Optional of an immediate type is resolved through its inner type.
      if (param.typeArguments().length > 0 && isImmediate(param.typeArguments()[0])) {
        // For Optional of String the result is a plain string expression of the inner type, not an
        // Optional wrapping it.
        return resolveImmediate(
            settings, endpointCall, (TirMethod) param.typeArguments()[0], writer);
      }
      // Default to construct optional.
      return writer.createInstance(param);
    }

    // Every earlier branch handles a missing class; here a missing class is null and skips the
    // access check.
    final Class<?> typeClass = param.runtimeClass().orElse(null);

    // Chicken out if we cannot access the object.
    if (typeClass != null && !index.isAccessible(typeClass, endpoint.accessScope())) {
      throw new BaseException(
          new ClassNotAccessibleMessage(
              ClassName.of(typeClass),
              endpoint.accessScope()));
    }

    Optional<ObjectProviderResult> matcher;

    // The NO_MATCHER_TYPE model type skips the provider entirely and goes straight to
    // createInstance.
    if (!((Object) param).equals(ModelAttributeNames.NO_MATCHER_TYPE)) {
      // Attempt to resolve to a matcher object.
      matcher =
          settings.provideObject(
              param, ProviderContext.<ProviderContext>builder(1, endpointCall).setAvoidNull(true).build());

      if (matcher.isPresent()) {
        Term matcherEverything = matcher.get().term();
        writer.addStatement(matcherEverything);
        return matcherEverything.result();
      }
    }

    return writer.createInstance(param);
  }

  private static Expression resolveImmediate(
      ResultMatcherSettings settings,
      ExecutableInvocation endpointCall,
      TirMethod param,
      TestWriter writer) {
    // The assert only runs with assertions enabled; without them a non-immediate type still
    // reaches the provider.
    assert isImmediate(param) : "Immediates should be primitives, Object or enum";

    // Attempt to resolve to a matcher object.
    Optional<ObjectProviderResult> matcher =
        settings.provideObject(param, ProviderContext.<ProviderContext>builder(0, endpointCall).build());

    // Throw if no matcher was found.
    Optional<Term> statement = matcher.map(ObjectProviderResult::term);
    statement.ifPresent(writer::addStatement);
    return statement.map(Term::result).orElseThrow(NullPointerException::new);
  }

  /**
   * This must test the same types as the first branch of resolveArgument, or the assert in
   * resolveImmediate fails for types that branch accepts.
   */
  private static boolean isImmediate(TypeFactory param) {
    return param.isPrimitive()
        || param.isEnum()
        || ((Object) param).equals(ModelAttributeNames.STRING)
        || ((Object) param).equals(ModelAttributeNames.OBJECT)
        || param.isBoxed();
  }
}
