package com.zalviren.fuzztest.shared.proxy;

import com.zalviren.fuzztest.shared.proxy.spring.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.spring.DataRepository;
import com.zalviren.fuzztest.shared.proxy.spring.EndpointMappingInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Access to Spring specific information about controllers, their endpoints and parameters,
 * and data repositories. Every method has a default that does nothing.
 */
public interface SpringObjectConstructor {

  /**
   * Sets up the execution context from a startup class.
   *
   * @param entryPoint The entry-point of the application under test.
   */
  default void setup(Class<?> entryPoint) {}

  /**
   * Sets up the execution context from a Spring XML configuration file.
   *
   * @param springXmlFile A configuration file to read.
   */
  default void setup(String springXmlFile) {}

  /**
   * Returns whether the type is a Spring controller.
   *
   * @param t The type to consider.
   */
  default boolean isSpringBootController(Class<?> t) {
    // Every default reports nothing Spring specific, so an implementation overrides only what it
    // supports.
    return false;
  }

  /**
   * Returns the request mapping of a controller endpoint, or {@code null}.
   */
  @Nullable
  default EndpointMappingInfo getSpringBootControllerRequestMapping(Executable executableType) {
    // Default null means no mapping is known; callers must handle null.
    return null;
  }

  /**
   * Return the parameter names and default values
   * for the parameters of a controller method.
   */
  default List<ControllerMethodParam> getControllerMethodParameterNamesAndDefaultValues(
      Executable executableType) {
    // Returns a new mutable list on each call, never null.
    return new ArrayList<>();
  }

  /**
   * Construct a {@link DataRepository} for a Spring Data repository type
   * with the given entity and ID types.
   *
   * @param repositoryType The repository to consider.
   * @return A {@link DataRepository} if valid else {@code null}.
   */
  default DataRepository buildDataRepository(
      Class<?> repositoryType,
      Class<?> entityType,
      Class<?> entityIdType,
      Collection<Executable> methods) {
    // Default null means no repository could be built for these types.
    return null;
  }

  /**
   * Returns whether a controller parameter must be provided.
   *
   * @param parameterType The parameter type to be considered.
   * @param annotations The annotations associated with the parameter.
   */
  default boolean isRequiredControllerParameter(Class<?> parameterType, Annotation[] annotations) {
    return false;
  }

  /**
   * Defaults to null, unlike the boolean methods, which default to false.
   */
  default String getRequestHeaderName(Annotation annotation) {
    return null;
  }

  default boolean isRequestHeaderRequired(Annotation annotation) {
    return false;
  }

  /**
   * Returns whether a request body is required.
   *
   * @param annotation The annotation on the parameter.
   */
  default boolean isRequestBodyRequired(Annotation annotation) {
    return false;
  }

}
