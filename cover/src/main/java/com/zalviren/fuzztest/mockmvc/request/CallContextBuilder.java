/*
 * Assembles the CallContext for one controller call: it checks and records path variable values,
 * binds controller parameters, turns each scalar binding into an argument expression while
 * collecting the statements those expressions need, and finds values for parameters named by the
 * controller class's session attributes annotation. The CallContext is created once in the
 * constructor, so every build on the same instance fills and returns that same object.
 */
package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.shared.proxy.spring.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.spring.SessionAttributes;
import com.zalviren.fuzztest.binding.params.ScalarParam;
import com.zalviren.tir.ScenarioTestWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Converts method calls to contexts.
 */
public final class CallContextBuilder {

  private final SpringProxy springProxy;
  private final ArgumentResolver argumentResolver;
  private final ClassLoaderTypes environment;
  private final CallContext result;

  public CallContextBuilder(SpringProxy springProxy, ArgumentResolver argumentResolver,
      ClassLoaderTypes environment) {
    this.springProxy = springProxy;
    this.argumentResolver = argumentResolver;
    this.environment = environment;
    this.result = new CallContext();
  }

  public CallContext build(ExecutableInvocation invocation, List<ControllerMethodParam> controllerParams, LinkedHashMap<PathParam, Term> pathVariables, ResultMatcherSettings matcherSettings,
      MethodIndex providedInstanceMethods, int maxMutationSize) {

    Executable ctor = invocation.getExecutable();

    // True when a parameter whose type Map is assignable to (Map or a supertype such as Object)
    // has an annotation the Spring factories accept as a path variable.
    boolean hasMapPathVariable =
        Arrays.stream(ctor.getParameters())
        .filter(
            method -> method.getType().isAssignableFrom(Map.class))
        .flatMap(
            method -> Arrays.stream(method.getAnnotations()))
        .anyMatch(
            annotation -> springProxy.getSpringFactories().tryCastToPathVariable(annotation).isPresent());

    // Null path variable values pass only with such a parameter; a null value and no Map parameter
    // ends the build with BaseException.
    if (!hasMapPathVariable
        && pathVariables.entrySet().stream().anyMatch(v -> v.getValue() == null)) {
      throw new BaseException(new UnexpectedMessage(
          "Controller method has a path variable parameter which couldn't be constructed"));
    }

    // Entries keep the LinkedHashMap's insertion order, null values included when the check above
    // allowed them.
    pathVariables.entrySet().stream()
        .forEach(p -> result.parameterValues.add(Pair.of(p.getKey().name, p.getValue())));

    ResolvedCallData resolved = ControllerParamBinder.bindParameters(invocation, controllerParams, springProxy);
    result.expression = resolved;

    ScenarioTestWriter writer = ScenarioTestWriter.create(environment);

    // Every scalar binding is resolved through the one writer; CallContext keeps bindings in a
    // TreeMap, so they end up ordered by name, not by binding order.
    for (Map.Entry<String, ScalarParam> binding : resolved.bindingsByName.entrySet()) {
      Expression value = ArgumentResolver.resolveArgument(binding.getValue().target, writer, matcherSettings, invocation,
          providedInstanceMethods);
      result.bindings.put(
          binding.getKey(),
          new ParamBinding(
              value,
              binding.getValue().required));
    }

    // Must follow the loop so the statements written for every resolved argument are present when
    // copied into parameterTypes.
    MockMvcRequestBuilder.addAllTo(((TestWriter) writer).statements(), result.parameterTypes);

    // Only the first annotation on the declaring class that casts to SessionAttributes counts; the
    // declaring type must be a ClassType or the cast throws.
    Optional<SessionAttributes> sessionAttributesAnnotation =
        ClassUtils.getAnnotations(((ClassType) invocation.getDeclaringType()).getJavaClass())
            .stream()
            .map(annotation -> springProxy.getSpringFactories().tryCastToSessionAttributes(annotation))
            .flatMap(Optionals::streamOf).findFirst();
    // determine which parameters map to session attributes, and set their values
    result.resolvedTypes = !sessionAttributesAnnotation.isPresent()
        ? Collections.emptyMap()
        : (Map<String, Term>) resolved.expressionParameters.stream()
            .filter(
                param -> Arrays.stream(sessionAttributesAnnotation.get().names)
                    .collect(StreamCollectors.toSet()).contains(param.name)
                    || Arrays.stream(sessionAttributesAnnotation.get().types)
                        .collect(StreamCollectors.toSet())
                        .contains(param.target.rawClass().orElse(null)))
            .collect(LinkedHashMap<String, Term>::new, (map, param) -> {
              // A parameter matches by name in names or by raw class in types; e.g. names {"cart"}
              // matches a parameter named cart. Each match gets its own provider context sized by
              // maxMutationSize.
              ProviderContext ctormethodParam = ProviderContext.<ProviderContext>builder(maxMutationSize, invocation)
                  .setParameterName(param.name).build();
              // Matches for which no object is provided are left out, so the map may hold fewer
              // entries than there were matches.
              matcherSettings.provideObject(
                  param.target,
                  ctormethodParam)
                  .ifPresent(
                      matcherMatch -> map.put(param.name, matcherMatch.term()));
            }, Map::putAll);

    return result;
  }
}
