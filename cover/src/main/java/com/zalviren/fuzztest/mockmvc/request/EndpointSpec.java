/*
 * Builds a description of one controller endpoint from its request mapping: the path, the HTTP
 * method, the consumed MIME types and a typed entry for each path variable whose type can be
 * resolved. fromMappingInfo scans each {...} segment of the path and splits off an inline regex.
 * It resolves the variable's Java type from a path-variable annotation on the endpoint's
 * parameters, or else from other methods of the declaring class, and falls back to a
 * validation-pattern annotation for the regex. Variables whose type stays unknown are rewritten in
 * the path to a fixed literal instead of becoming params. findPathVariableType reads the parameter
 * type at the index that findPathVariableIndex locates.
 */
package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.fuzztest.shared.proxy.spring.EndpointMappingInfo;
import com.zalviren.fuzztest.shared.proxy.spring.PathVariable;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.fuzztest.shared.proxy.spring.ValidationPattern;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Details about a given REST controller and how to build a test case to invoke it.
 */
public final class EndpointSpec {
  /**
   * Holds only resolved variables, in the order their segments appear in the path.
   */
  public List<PathParam> params = new ArrayList<>();
  public String httpMethod;
  public String path;
  public String[] consumes;

  public static EndpointSpec fromMappingInfo(
      com.zalviren.tir.model.types.jvm.ExecutableInvocation endpointMethod,
      SpringObjectConstructor springObjectConstructor,
      SpringFactories springFactories) {
    EndpointMappingInfo mappingInfo =
        springObjectConstructor.getSpringBootControllerRequestMapping(endpointMethod.getExecutable());
    EndpointSpec result = new EndpointSpec();
    result.path = mappingInfo.getPath();
    // Throws AssertionError when the mapping declares no HTTP method.
    result.httpMethod = mappingInfo.getMethod().orElseThrow(
        () -> new AssertionError("HTTP method must be defined"));
    result.consumes = mappingInfo.getConsumesMime();

    // parse path variables
    List<String> pathVars = new ArrayList<>();
    // Each later search starts just past the previous '{', so "/a/{id}/b/{name:[a-z]+}" yields the
    // expressions "id" and then "name:[a-z]+".
    for (
        int offset = result.path.indexOf("{"); offset >= 0; offset = result.path.indexOf("{",
        offset)
    ) {
      offset += 1;
      int end = result.path.indexOf("}", offset);
      // end is -1 when no closing brace remains, which stops parsing the rest of the path.
      if (end < offset) {
        break;
      }
      String expression = result.path.substring(offset, end);
      // Only the first colon splits, so "id:[0-9]+" gives name "id" and pattern "[0-9]+".
      int patternOffset = expression.indexOf(":");
      String name;
      // Parse out a regular expression from the name if it contains one.
      String pattern;
      if (patternOffset < 0) {
        name = expression;
        pattern = null;
      } else {
        name = expression.substring(0, patternOffset);
        pattern = expression.substring(patternOffset + 1);
      }
      // Try to find the type of the param, either within the endpoint or within other methods
      // of its declaring class.
      Class<?> type =
          findPathVariableType(name, endpointMethod.getExecutable(), springFactories);
      // Otherwise, search the other methods of the declaring class.
      if (type == null) {
        // A type is accepted only when exactly one distinct type results; if two methods bind "id"
        // as Long and as String, the list has size 2 and type stays null.
        List<Class<?>> types =
            com.zalviren.cover.commons.reflect.ClassUtils.allMethods(
                    endpointMethod.getExecutable().getDeclaringClass())
            .stream()
            .map(method -> findPathVariableType(name, method, springFactories))
            .filter(Objects::nonNull)
            .distinct()
            .collect(Collectors.toList());
        // If the methods disagree on the type, we have no clean way of choosing between them.
        if (types.size() == 1) {
          type = types.get(0);
        }
      }

      // An inline pattern wins; otherwise the first validation-pattern annotation on the
      // endpoint's own matching parameter is used, and a variable the endpoint itself does not
      // bind gets no pattern even if another method supplied its type.
      if (pattern == null) {
        pattern =
            findPathVariableIndex(name, endpointMethod.getExecutable(), springFactories) >= 0
                ? Arrays.stream(
                        endpointMethod
                            .getExecutable()
                            .getParameterAnnotations()
                                [findPathVariableIndex(name, endpointMethod.getExecutable(), springFactories)])
                    .map(springFactories::tryCastToPattern)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(ValidationPattern::getRegexp)
                    .findFirst()
                    .orElse(null)
                : null;
      }

      if (type != null) {
        result.params.add(new PathParam(name,
                TypeFactory.forClass(type), pattern));
      } else {
        // The full original segment, including any inline pattern, is kept so the replace below
        // matches it exactly, e.g. "{id:[0-9]+}".
        pathVars.add("{" + expression + '}');
      }
    }

    // Any path variables that we weren't able to find a storage class for.  Just replace
    // them with a placeholder for now.
    for (String var : pathVars) {
      // String.replace substitutes every occurrence, so a segment repeated in the path is replaced
      // everywhere.
      result.path = result.path.replace(var, "42");
    }

    return result;
  }

  /**
   * Returns the declared type of the matching parameter, or null when no parameter binds the name.
   */
  @Nullable
  private static Class<?> findPathVariableType(String name, Executable endpointMethod,
                                               SpringFactories springFactories) {
    return findPathVariableIndex(name, endpointMethod, springFactories) >= 0
        ? endpointMethod.getParameterTypes()
        [findPathVariableIndex(name, endpointMethod, springFactories)]
        : null;
  }

  /**
   * A parameter matches when its annotation's name or value equals the variable, or when both are
   * empty and the Java parameter name equals it; that implicit case relies on real parameter
   * names, since without them reflection reports names like "arg0".
   */
  private static int findPathVariableIndex(
      String name, Executable endpointMethod, SpringFactories springFactories) {
    for (int i = 0; i < endpointMethod.getParameterTypes().length; i++) {
      for (Annotation annotation : endpointMethod.getParameterAnnotations()[i]) {
        Optional<PathVariable> pathVariable = springFactories.tryCastToPathVariable(annotation);
        if (pathVariable.isPresent()) {
          String pathName = pathVariable.get().getName();
          String pathKey = pathVariable.get().getValue();
          boolean hasExplicitName = pathName.equals(name) || pathKey.equals(name);
          boolean hasImplicitName =
              endpointMethod.getParameters()[i].getName().equals(name)
                  && pathName.isEmpty()
                  && pathKey.isEmpty();
          if (hasExplicitName || hasImplicitName) {
            return i;
          }
        }
      }
    }
    // Callers treat any negative result as "not bound on this method".
    return -1;
  }
}
