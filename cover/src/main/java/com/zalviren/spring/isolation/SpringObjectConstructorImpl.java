package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.fuzztest.shared.proxy.spring.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.spring.EndpointMappingInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ValueConstants;

/**
 * Implementation of SpringObjectConstructor that reads controller mappings and parameters as
 * Spring MVC, linked against this class, binds them.
 */
public class SpringObjectConstructorImpl implements SpringObjectConstructor {

  /**
   * The method's mapping under the controller's: paths combined as Spring MVC combines them, the
   * first HTTP method (none when the mapping names none), and the method's media types, else the
   * controller's. Null for a method without a mapping.
   */
  @Override
  public EndpointMappingInfo getSpringBootControllerRequestMapping(Executable executableType) {
    RequestMapping methodMapping =
        AnnotatedElementUtils.findMergedAnnotation(executableType, RequestMapping.class);
    if (!(executableType instanceof Method) || methodMapping == null) {
      return null;
    }
    RequestMapping typeMapping = AnnotatedElementUtils.findMergedAnnotation(
        executableType.getDeclaringClass(), RequestMapping.class);
    String path = new AntPathMatcher().combine(
        typeMapping == null ? "" : firstOf(typeMapping.path()), firstOf(methodMapping.path()));
    String method =
        methodMapping.method().length == 0 ? null : methodMapping.method()[0].name();
    String[] consumes =
        methodMapping.consumes().length == 0 && typeMapping != null
            ? typeMapping.consumes()
            : methodMapping.consumes();
    return new EndpointMappingInfo(method, path, consumes);
  }

  private static String firstOf(String[] paths) {
    return paths.length == 0 ? "" : paths[0];
  }

  /**
   * One entry per parameter: the request parameter's name and default value, else the
   * parameter's own name with no default.
   */
  @Override
  public List<ControllerMethodParam> getControllerMethodParameterNamesAndDefaultValues(
      Executable executableType) {
    String[] names = executableType instanceof Method
        ? new DefaultParameterNameDiscoverer().getParameterNames((Method) executableType)
        : null;
    Annotation[][] annotations = executableType.getParameterAnnotations();
    List<ControllerMethodParam> params = new ArrayList<>();
    for (int i = 0; i < executableType.getParameterCount(); i++) {
      String name = names == null ? executableType.getParameters()[i].getName() : names[i];
      String defaultValue = null;
      Optional<RequestParam> requestParam = find(annotations[i], RequestParam.class);
      if (requestParam.isPresent()) {
        if (!requestParam.get().name().isEmpty()) {
          name = requestParam.get().name();
        }
        defaultValue = valueOrNull(requestParam.get().defaultValue());
      }
      String paramName = name;
      String paramDefault = defaultValue;
      params.add(new ControllerMethodParam() {
        @Override
        public String getName() {
          return paramName;
        }

        @Override
        public String getDefaultValue() {
          return paramDefault;
        }
      });
    }
    return params;
  }

  /**
   * Required as Spring MVC binds it: a request parameter that is required and has no default, and
   * is no Optional. A parameter without @RequestParam is optional.
   */
  @Override
  public boolean isRequiredControllerParameter(Class<?> parameterType, Annotation[] annotations) {
    return parameterType != Optional.class
        && find(annotations, RequestParam.class)
            .map(param -> param.required() && valueOrNull(param.defaultValue()) == null)
            .orElse(false);
  }

  @Override
  public String getRequestHeaderName(Annotation annotation) {
    return merged((RequestHeader) annotation).name();
  }

  @Override
  public boolean isRequestHeaderRequired(Annotation annotation) {
    RequestHeader header = merged((RequestHeader) annotation);
    return header.required() && valueOrNull(header.defaultValue()) == null;
  }

  @Override
  public boolean isRequestBodyRequired(Annotation annotation) {
    return ((RequestBody) annotation).required();
  }

  private static <A extends Annotation> Optional<A> find(Annotation[] annotations, Class<A> type) {
    for (Annotation annotation : annotations) {
      if (type.isInstance(annotation)) {
        return Optional.of(merged(type.cast(annotation)));
      }
    }
    return Optional.empty();
  }

  /**
   * The annotation as Spring reads it, so an alias (value for name) is seen under either name.
   */
  private static <A extends Annotation> A merged(A annotation) {
    return AnnotationUtils.synthesizeAnnotation(annotation, null);
  }

  private static String valueOrNull(String value) {
    return ValueConstants.DEFAULT_NONE.equals(value) ? null : value;
  }
}
