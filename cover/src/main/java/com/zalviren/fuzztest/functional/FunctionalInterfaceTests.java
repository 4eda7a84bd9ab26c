package com.zalviren.fuzztest.functional;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.LambdaBuilder;
import com.zalviren.tir.LambdaValue;
import com.zalviren.tir.expr.CallExpression;
import com.zalviren.tir.expr.refs.ValueRef;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Offers lambda values for Function and Predicate requests by pointing them at an existing method
 * whose parameter and return types match the request's type arguments.
 */
public final class FunctionalInterfaceTests extends AbstractValueProvider<ProviderContext> {

  private final MethodIndex methodIndex;
  private final ClassLoaderTypes typeFactory;
  private final ResultMatcherSettings lookup;

  /**
   * Matched against the handle's method name, so every overload with this name is left out as a
   * lambda target.
   */
  private static final List<String> excludedMethods =
        new ArrayList<>(Collections.singletonList("equals"));

  public FunctionalInterfaceTests(
      final MethodIndex methodIndex,
      final ClassLoaderTypes typeFactory,
      final ResultMatcherSettings lookup) {
    super(typeFactory);
    this.methodIndex = methodIndex;
    this.typeFactory = typeFactory;
    this.lookup = lookup;
  }

  private static CallExpression buildCall(
      final ValueRef target, final Executable executable, final JavaType call) {
    return CallExpression.of(
        target,
        ExecutableInvocation.of(
            executable,
            TypeFactory.forClass(executable.getDeclaringClass()),
            Collections.emptyList()),
        call);
  }

  @Override
  protected final List generateValues(final Term call, final ProviderContext criteria) {

    // The check compares class names, so a Function or Predicate from any class loader qualifies;
    // a type with no resolved class is never handled here.
    final boolean isFunctionalInterface =
        call.getResolvedClass().isPresent()
            // A raw Function or Predicate names no types to look for.
            && call.getTypeArguments().length > 0
            && (call.getRawClass().getName().equals(Function.class.getName())
                || call.getRawClass().getName().equals(Predicate.class.getName()));

    /* For a Predicate the return type is boolean, for a Function it is the second type argument.
    The first type argument is the parameter type. */
    if (isFunctionalInterface && !criteria.isGeneratedValueIgnored()) {

      // True when the raw class is Predicate, whose return type is always boolean; only for
      // Function is type argument 1 read.
      String returnType =
          call.getRawClass().isAssignableFrom(Predicate.class)
          ? boolean.class.getTypeName()
          : call.getTypeArguments()[1].toString();

      final String paramType = call.getTypeArguments()[0].toString();

      /* Try to find a method that fits the function types in the expression we are evaluating */
      List<Executable> methodCandidates =
          methodIndex.findMethods(paramType, returnType).stream()
              .filter(handle -> !excludedMethods.contains(handle.methodName))
              .flatMap(handle -> com.zalviren.cover.values.executables.ExecutableLookup.find(
                      handle, typeFactory.getClassLoader()).stream())
              .collect(Collectors.toList());

      /* If the requested type has a resolved class, keep only the methods declared by that
       * class */
      if (criteria.getMutType().findRawClass().isPresent()) {
        // The match is exact equality, so a method inherited from a superclass of the requested
        // class is dropped.
        methodCandidates =
            methodCandidates.stream()
                .filter(
                    executable ->
                        executable.getDeclaringClass()
                            .equals(criteria.getMutType().findRawClass().get()))
                .collect(Collectors.toList());
      }

      final List<ObjectProviderResult> results = new ArrayList<>();
      for (Executable executable : methodCandidates) {
        // A static method needs no receiver, so the call is built with a null target.
        if (Modifier.isStatic(executable.getModifiers())) {
          /* The method we found was static, we know how to generate this so create a candidate
          and add it for populating the functional interface */
          LambdaValue lambdaVal =
              LambdaValue.ofCall(buildCall(null, executable, call));
          // Every candidate gets the same weight of 100, so this provider does not rank its own
          // candidates.
          results.add(new ObjectProviderResult(lambdaVal, 100, this));
        } else {
          /* The method we found is not static, look up an instance of its declaring class */
          Optional<ObjectProviderResult> maybeResult =
              lookup.provideObject(
                  TypeFactory.forClass(executable.getDeclaringClass()), criteria);
          // An instance method whose declaring class yields no candidate, or yields one with a
          // null value, is skipped without any record.
          if (maybeResult.isPresent() && maybeResult.get().term() != null) {
            /* Build a call to this method on top of the object required */
            CallExpression call2 =
                buildCall(maybeResult.get().term().getReference(), executable, call);

            /* Add the object and the call to the writer */
            LambdaBuilder writer = LambdaBuilder.create(typeFactory);
            // The receiver is registered with the writer together with the call that references
            // it, so the lambda carries both.
            writer.addObject(maybeResult.get().term());
            writer.addCall(call2);

            /* Now we have the call, we can put it into a lambda value that
             * can be used to populate the field */
            LambdaValue lambdaVal = writer.build(call2);
            results.add(new ObjectProviderResult(lambdaVal, 100, this));
          }
        }
      }
      return results;

    } else {
      // Types other than a resolved Function or Predicate, and requests whose mode is active, get
      // no candidates.
      return Collections.emptyList();
    }
  }
}
