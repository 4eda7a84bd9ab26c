package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.BeanInstantiationException;
import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.MissingBeanException;
import com.zalviren.fuzztest.shared.proxy.PropertyResolveException;
import com.zalviren.fuzztest.shared.proxy.spring.AliasFor;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.fuzztest.shared.proxy.spring.BeanSetInfo;
import com.zalviren.fuzztest.shared.proxy.spring.Cookie;
import com.zalviren.fuzztest.shared.proxy.spring.CookieValue;
import com.zalviren.fuzztest.shared.proxy.spring.HttpStatus;
import com.zalviren.fuzztest.shared.proxy.spring.MappedClass;
import com.zalviren.fuzztest.shared.proxy.spring.MappedField;
import com.zalviren.fuzztest.shared.proxy.spring.ModelAttribute;
import com.zalviren.fuzztest.shared.proxy.spring.MvcModel;
import com.zalviren.fuzztest.shared.proxy.spring.MvcView;
import com.zalviren.fuzztest.shared.proxy.spring.PathVariable;
import com.zalviren.fuzztest.shared.proxy.spring.PersistentEntity;
import com.zalviren.fuzztest.shared.proxy.spring.Qualifier;
import com.zalviren.fuzztest.shared.proxy.spring.ReplayResults;
import com.zalviren.fuzztest.shared.proxy.spring.SessionAttributes;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.fuzztest.shared.proxy.spring.ValidationPattern;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.MappedSuperclass;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.Pattern;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.InjectionPoint;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.UnsatisfiedDependencyException;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.TestContext;
import org.springframework.test.context.TestContextManager;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.bind.annotation.ValueConstants;
import org.springframework.web.servlet.ModelAndView;

/**
 * Implementation of SpringFactories on the Spring classes linked against this class. Test
 * contexts come from the Spring TestContext framework, as a test run would create them.
 */
public class SpringFactoriesImpl implements SpringFactories {

  @Override
  public Optional<AliasFor> tryCastToAliasFor(Annotation annotation) {
    if (!(annotation instanceof org.springframework.core.annotation.AliasFor)) {
      return Optional.empty();
    }
    return Optional.of(((org.springframework.core.annotation.AliasFor) annotation)::annotation);
  }

  @Override
  public Optional<Qualifier> tryCastToQualifier(Annotation annotation) {
    if (!(annotation instanceof org.springframework.beans.factory.annotation.Qualifier)) {
      return Optional.empty();
    }
    return Optional.of(
        ((org.springframework.beans.factory.annotation.Qualifier) annotation)::value);
  }

  /**
   * Empty unless the class is a JPA entity. The table name is that of @Table, else the entity
   * name, else the simple class name; the mapped superclasses are listed nearest first.
   */
  @Override
  public Optional<PersistentEntity> makePersistentEntity(Class<?> aClass) {
    Entity entity;
    try {
      entity = aClass.getAnnotation(Entity.class);
    } catch (NoClassDefFoundError e) {
      // a project without JPA has no entities
      return Optional.empty();
    }
    if (entity == null) {
      return Optional.empty();
    }
    Table table = aClass.getAnnotation(Table.class);
    String tableName =
        table != null && !table.name().isEmpty()
            ? table.name()
            : entity.name().isEmpty() ? aClass.getSimpleName() : entity.name();
    List<MappedClass> superClasses = new ArrayList<>();
    for (Class<?> c = aClass.getSuperclass(); c != null; c = c.getSuperclass()) {
      if (c.isAnnotationPresent(MappedSuperclass.class)) {
        superClasses.add(mappedClass(c));
      }
    }
    MappedClass info = mappedClass(aClass);
    return Optional.of(new PersistentEntity() {
      @Override
      public MappedClass getInfo() {
        return info;
      }

      @Override
      public String getTableName() {
        return tableName;
      }

      @Override
      public List<MappedClass> getMappedSuperClasses() {
        return superClasses;
      }
    });
  }

  /**
   * The persistent fields declared by the class: neither static nor transient.
   */
  private static MappedClass mappedClass(Class<?> type) {
    List<MappedField> fields = new ArrayList<>();
    for (Field field : type.getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers())
          || Modifier.isTransient(field.getModifiers())
          || field.isAnnotationPresent(Transient.class)
          || field.isSynthetic()) {
        continue;
      }
      Column column = field.getAnnotation(Column.class);
      String columnName = column != null && !column.name().isEmpty() ? column.name() : field.getName();
      fields.add(new MappedField() {
        @Override
        public String getFieldName() {
          return field.getName();
        }

        @Override
        public String getColumnName() {
          return columnName;
        }

        @Override
        public Class<?> getType() {
          return field.getType();
        }
      });
    }
    return new MappedClass() {
      @Override
      public Class<?> getType() {
        return type;
      }

      @Override
      public List<MappedField> getMappedFields() {
        return fields;
      }
    };
  }

  @Override
  public Optional<CookieValue> tryCastToCookieValue(Annotation annotation) {
    if (!(annotation instanceof org.springframework.web.bind.annotation.CookieValue)) {
      return Optional.empty();
    }
    org.springframework.web.bind.annotation.CookieValue cookie =
        (org.springframework.web.bind.annotation.CookieValue) annotation;
    return Optional.of(new CookieValue() {
      @Override
      public String name() {
        return cookie.name();
      }

      @Override
      public String value() {
        return cookie.value();
      }

      @Override
      public boolean required() {
        return cookie.required();
      }

      @Override
      public String defaultValue() {
        // No default is null to the callers, as for the other request annotations.
        return ValueConstants.DEFAULT_NONE.equals(cookie.defaultValue())
            ? null : cookie.defaultValue();
      }
    });
  }

  /**
   * name and value are aliases in Spring, but a plain annotation instance only holds the one
   * that was written, so the other is read when name is empty.
   */
  @Override
  public Optional<ModelAttribute> tryCastToModelAttribute(Annotation annotation) {
    if (!(annotation instanceof org.springframework.web.bind.annotation.ModelAttribute)) {
      return Optional.empty();
    }
    org.springframework.web.bind.annotation.ModelAttribute attribute =
        (org.springframework.web.bind.annotation.ModelAttribute) annotation;
    return Optional.of(
        new ModelAttribute(attribute.name().isEmpty() ? attribute.value() : attribute.name()));
  }

  @Override
  public Optional<SessionAttributes> tryCastToSessionAttributes(Annotation annotation) {
    if (!(annotation instanceof org.springframework.web.bind.annotation.SessionAttributes)) {
      return Optional.empty();
    }
    org.springframework.web.bind.annotation.SessionAttributes attributes =
        (org.springframework.web.bind.annotation.SessionAttributes) annotation;
    String[] names = attributes.names().length == 0 ? attributes.value() : attributes.names();
    return Optional.of(new SessionAttributes(attributes.types(), names));
  }

  @Override
  public Optional<PathVariable> tryCastToPathVariable(Annotation annotation) {
    if (!(annotation instanceof org.springframework.web.bind.annotation.PathVariable)) {
      return Optional.empty();
    }
    org.springframework.web.bind.annotation.PathVariable pathVariable =
        (org.springframework.web.bind.annotation.PathVariable) annotation;
    return Optional.of(new PathVariable() {
      @Override
      public String getName() {
        return pathVariable.name();
      }

      @Override
      public String getValue() {
        return pathVariable.value();
      }
    });
  }

  /**
   * The context for the test class as the TestContext framework caches it, so test classes with
   * the same configuration share one context.
   */
  @Override
  public ApplicationContext makeTestContext(Class<?> classUnderTest)
      throws LibraryLinkageException, MissingBeanException, BeanInstantiationException,
      PropertyResolveException {
    return loadContext(classUnderTest, false);
  }

  /**
   * A freshly loaded context: a cached one for the same configuration is closed first.
   */
  @Override
  public ApplicationContext makeCleanTestContext(Class<?> classUnderTest)
      throws LibraryLinkageException, MissingBeanException, BeanInstantiationException,
      PropertyResolveException {
    return loadContext(classUnderTest, true);
  }

  private static ApplicationContext loadContext(Class<?> testClass, boolean clean)
      throws LibraryLinkageException, MissingBeanException, BeanInstantiationException {
    try {
      TestContext testContext = new TestContextManager(testClass).getTestContext();
      if (clean) {
        testContext.markApplicationContextDirty(null);
      }
      return new ApplicationContextImpl(testContext.getApplicationContext());
    } catch (LinkageError e) {
      throw new LibraryLinkageException(e);
    } catch (IllegalStateException e) {
      throw translateLoadFailure(e);
    }
  }

  /**
   * Turns a failed context load into the failure that the caller can act on, looking down the
   * cause chain: a missing bean, an unresolved property placeholder, then a bean that could not
   * be created. Any other failure is returned as it is.
   */
  private static IllegalStateException translateLoadFailure(IllegalStateException e)
      throws MissingBeanException, BeanInstantiationException {
    BeanCreationException creationFailure = null;
    InjectionPoint injectionPoint = null;
    for (Throwable cause = e; cause != null; cause = cause.getCause()) {
      if (cause instanceof NoSuchBeanDefinitionException
          && !(cause instanceof NoUniqueBeanDefinitionException)) {
        NoSuchBeanDefinitionException missing = (NoSuchBeanDefinitionException) cause;
        BeanSetInfo missingBeans = new BeanSetInfo();
        missingBeans.add(missing.getBeanName(), missing.getBeanType());
        throw new MissingBeanException(missingBeans, e);
      }
      if (cause instanceof UnsatisfiedDependencyException) {
        injectionPoint = ((UnsatisfiedDependencyException) cause).getInjectionPoint();
      }
      if (cause instanceof IllegalArgumentException
          && String.valueOf(cause.getMessage()).startsWith("Could not resolve placeholder")
          && injectionPoint != null) {
        throw new PropertyResolveException(
            injectionPoint.toString(),
            injectionPoint.getField(),
            injectionPoint.getMethodParameter() != null
                ? injectionPoint.getMethodParameter().getParameter()
                : null,
            e);
      }
      if (cause instanceof org.springframework.beans.BeanInstantiationException) {
        Class<?> beanClass =
            ((org.springframework.beans.BeanInstantiationException) cause).getBeanClass();
        throw new BeanInstantiationException(beanClass, e);
      }
      if (cause instanceof BeanCreationException) {
        creationFailure = (BeanCreationException) cause;
      }
    }
    if (creationFailure != null) {
      throw new BeanInstantiationException(
          creationFailure.getBeanName(), resourcePath(creationFailure.getResourceDescription()), e);
    }
    return e;
  }

  /**
   * "class path resource [a/b/C.class]" gives "a/b/C.class", the form from which the caller
   * reads the declaring class.
   */
  private static String resourcePath(String resourceDescription) {
    if (resourceDescription == null) {
      return null;
    }
    int start = resourceDescription.indexOf('[');
    int end = resourceDescription.lastIndexOf(']');
    return start >= 0 && end > start
        ? resourceDescription.substring(start + 1, end)
        : resourceDescription;
  }

  @Override
  public Optional<HttpStatus> httpStatusOfStatusCode(int status) {
    switch (status) {
      case 200:
        return Optional.of(HttpStatus.OK);
      case 201:
        return Optional.of(HttpStatus.CREATED);
      case 202:
        return Optional.of(HttpStatus.ACCEPTED);
      case 204:
        return Optional.of(HttpStatus.NO_CONTENT);
      case 302:
        return Optional.of(HttpStatus.FOUND);
      case 401:
        return Optional.of(HttpStatus.UNAUTHORIZED);
      case 403:
        return Optional.of(HttpStatus.FORBIDDEN);
      case 404:
        return Optional.of(HttpStatus.NOT_FOUND);
      case 500:
        return Optional.of(HttpStatus.INTERNAL_SERVER_ERROR);
      default:
        return Optional.empty();
    }
  }

  /**
   * Reads a MockMvc result (or the result of the performed request): the response, and the model
   * and view when a view was rendered.
   */
  @Override
  public ReplayResults getReplayResultsFromControllerResponse(Object controllerResponse) {
    MvcResult result = controllerResponse instanceof ResultActions
        ? ((ResultActions) controllerResponse).andReturn()
        : (MvcResult) controllerResponse;
    MockHttpServletResponse response = result.getResponse();
    ModelAndView modelAndView = result.getModelAndView();
    LinkedHashMap<String, Object> model =
        modelAndView == null ? new LinkedHashMap<>() : new LinkedHashMap<>(modelAndView.getModel());
    Object view =
        modelAndView == null
            ? null
            : modelAndView.isReference() ? modelAndView.getViewName() : modelAndView.getView();
    String content;
    try {
      content = response.getContentAsString();
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    List<Cookie> cookies =
        Arrays.stream(response.getCookies()).map(SpringFactoriesImpl::cookie).collect(Collectors.toList());
    return new ReplayResults() {
      @Override
      public int getStatus() {
        return response.getStatus();
      }

      @Override
      public String getContentType() {
        return response.getContentType();
      }

      @Override
      public String getContent() {
        return content;
      }

      @Override
      public MvcModel getModel() {
        return modelAndView == null ? null : () -> model;
      }

      @Override
      public MvcView getView() {
        return () -> view;
      }

      @Override
      public List<Cookie> getCookies() {
        return cookies;
      }

      @Override
      public String getForwardedUrl() {
        return response.getForwardedUrl();
      }

      @Override
      public String getRedirectedUrl() {
        return response.getRedirectedUrl();
      }
    };
  }

  private static Cookie cookie(javax.servlet.http.Cookie cookie) {
    return new Cookie() {
      @Override
      public String name() {
        return cookie.getName();
      }

      @Override
      public String value() {
        return cookie.getValue();
      }

      @Override
      public boolean isSecure() {
        return cookie.getSecure();
      }

      @Override
      public boolean isHttpOnly() {
        return cookie.isHttpOnly();
      }

      @Override
      public int maxAge() {
        return cookie.getMaxAge();
      }
    };
  }

  @Override
  public Optional<ValidationPattern> tryCastToPattern(Annotation annotation) {
    try {
      if (!(annotation instanceof Pattern)) {
        return Optional.empty();
      }
    } catch (NoClassDefFoundError e) {
      // a project without Bean Validation has no Pattern annotations
      return Optional.empty();
    }
    return Optional.of(new ValidationPattern(((Pattern) annotation).regexp()));
  }

  /**
   * The name as Spring binds it: from -parameters or the debug information, else null.
   */
  @Override
  public String getVariableNameForParameter(Method method, int parameterIndex)
      throws LibraryLinkageException {
    try {
      String[] names = new DefaultParameterNameDiscoverer().getParameterNames(method);
      return names == null ? null : names[parameterIndex];
    } catch (LinkageError e) {
      throw new LibraryLinkageException(e);
    }
  }
}
