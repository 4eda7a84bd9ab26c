package com.zalviren.fuzztest.shared.proxy;

import com.zalviren.fuzztest.shared.proxy.spring.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.spring.EndpointMappingInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Every method has a do-nothing default (false, null or an empty list), so an implementation
 * overrides only what it supports.
 */
public interface SpringObjectConstructor {

  default boolean isSpringBootController(final Class<?> type) {
    return false;
  }

  @Nullable
  default EndpointMappingInfo getSpringBootControllerRequestMapping(
      final Executable executableType) {
    return null;
  }

  default List<ControllerMethodParam> getControllerMethodParameterNamesAndDefaultValues(
      Executable executableType) {
    // Returns a new mutable list on each call.
    return new ArrayList<>();
  }

  default boolean isRequiredControllerParameter(
      final Class<?> type, final Annotation[] parameterAnnotations) {
    return false;
  }

  /**
   * Extracts the 'name' value from the RequestHeader annotation.
   *
   * @param annotation (Spring's RequestHeader) which is placed on a request method parameter.
   * @return the name of the parameter.
   */
  default String getRequestHeaderName(Annotation annotation) {
    // Null by default, so callers must handle a missing name.
    return null;
  }

  default boolean isRequestHeaderRequired(Annotation annotation) {
    return false;
  }

  default boolean isRequestBodyRequired(Annotation annotation) {
    return false;
  }
}
