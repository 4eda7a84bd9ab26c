package com.zalviren.cover.spring;

import com.zalviren.cover.commons.framework.SpringFramework;
import com.zalviren.cover.commons.preconditions.Preconditions;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.fuzztest.shared.proxy.spring.AliasFor;
import com.zalviren.fuzztest.shared.proxy.spring.Qualifier;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.model.ClassDescriptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/** Contains static methods used for reflection among spring annotations. */
public class SpringReflection {
  private static final Logger logger = LoggerFactory.getLogger(SpringReflection.class);
  /**
   * Matched by qualified name, not by Class identity, so annotation types loaded by another class
   * loader still match.
   */
  private static final ClassName injectJavax =
      new ClassName(
          "javax.inject", "Inject");
  private static final ClassName injectJakarta =
      new ClassName(
          "jakarta.inject", "Inject");
  private static final ClassName resourceAnnotation =
      new ClassName(
          "javax.annotation", "Resource");
  private static SpringFramework springNames = SpringFramework.CANONICAL;

  private SpringReflection() {}

  /**
   * Calls the static getVersion reflectively; true only when the result starts with "4.". A
   * missing class or method, or a failing call, gives false.
   */
  public static boolean isSpringFour(final ClassLoader loader) {
    Class springCoreClass;
    try {
      springCoreClass = loader.loadClass(springNames.getClassnameIndicatingSpringCore());
      Method version = springCoreClass.getMethod("getVersion");
      return ((String) version.invoke(null)).startsWith("4.");
    } catch (ClassNotFoundException | NoSuchMethodException |
            InvocationTargetException | IllegalAccessException exception) {
      return false;
    }
  }

  public static boolean isSpringCorePresent(final ClassLoader loader) {
    return isClassLoadable(loader, "Spring Core", springNames.getClassnameIndicatingSpringCore());
  }

  public static boolean isSpringCore5Present(final ClassLoader loader) {
    return isClassLoadable(loader, "Spring Core 5", springNames.getClassnameIndicatingSpringCore5());
  }

  public static boolean isSpringTestPresent(final ClassLoader loader) {
    return isClassLoadable(
        loader,
        springNames.getMockMvc().getClassName(),
        springNames.getMockMvc().getQualifiedClassName());
  }

  public static boolean isSpringBootPresent(final ClassLoader loader) {
    return isClassLoadable(
        loader,
        springNames.getSpringApplication().getClassName(),
        springNames.getSpringApplication().getQualifiedClassName());
  }

  /**
   * Reduces a class location to a path. For jar:file:/lib/a.jar!/p/C.class the part before "!/"
   * gives file:/lib/a.jar, then /lib/a.jar on a Unix file system. Other schemes come back as URI
   * text, and an unparsable URL as its own text.
   */
  private static String toFilePath(final URL resource) {
    try {
      URI uri = resource.toURI();
      if ("jar".equals(uri.getScheme())) {
        // Strip out jar: scheme
        String ssp = uri.getSchemeSpecificPart();
        int seperator = ssp.indexOf("!/");
        // A separator at index 0 leaves nothing before it, so the URI is kept whole.
        if (seperator > 0) {
          uri = URI.create(ssp.substring(0, seperator));
        }
      }

      if ("file".equals(uri.getScheme())) {
        return Paths.get(uri).toString();
      } else {
        return uri.toString();
      }

    } catch (final URISyntaxException exc) {
      return resource.toString();
    }
  }

  @SuppressWarnings("ReturnValueIgnored")
  private static boolean isClassLoadable(
      final ClassLoader loader, final String name, final String clazz) {
    // ClassLoader.loadClass does not initialise the class, so no static initialiser runs here.
    // Only ClassNotFoundException maps to false.
    try {
      Class c = loader.loadClass(clazz);
      URL location = c.getProtectionDomain().getCodeSource().getLocation();
      Object[] logArguments = {name, clazz, toFilePath(location)};
      return true;
    } catch (final ClassNotFoundException exc) {
      return false;
    }
  }

  /**
   * Accepts Autowired, both Inject variants and Resource by name; constructors, checked by
   * isInjectionConstructor, do not count Resource.
   */
  public static boolean isInjectionAnnotation(final Annotation annotation) {
    final String name = annotation.annotationType().getName();
    return springNames.getAutowired().getQualifiedClassName().equals(name)
        || injectJakarta.getQualifiedClassName().equals(name)
        || injectJavax.getQualifiedClassName().equals(name)
        || resourceAnnotation.getQualifiedClassName().equals(name);
  }

  public static boolean isInjectionField(final Field field) {
    return Arrays.stream(field.getAnnotations()).anyMatch(SpringReflection::isInjectionAnnotation);
  }

  public static boolean isNamedField(final Field field) {
    String name = springNames.getValue().getQualifiedClassName();
    return Arrays.stream(field.getAnnotations())
        .anyMatch(annotation -> annotation.annotationType().getName().equals(name));
  }

  public static boolean isInjectionMethod(final Method method) {
    return Arrays.stream(method.getAnnotations())
        .anyMatch(SpringReflection::isInjectionAnnotation);
  }

  private static boolean isInjectionConstructor(final Constructor<?> constructor) {
    return ReflectionUtils.hasAnnotationAnyOf(
            constructor,
            Arrays.asList(springNames.getAutowired(), injectJakarta, injectJavax));
  }

  @DoesNotCallUserCode
  public static List<Method> getInjectionMethods(final Class<?> clazz) {
    return ClassUtils.getMethods(clazz)
            .stream()
            .filter(SpringReflection::isInjectionMethod)
            .collect(Collectors.toList());
  }

  @DoesNotCallUserCode
  public static Optional<Constructor> getInjectionConstructor(final Class<?> clazz) {
    // A sole constructor is returned whether annotated or not. With several, the first annotated
    // one in ClassUtils order wins; none annotated, or no constructor at all, gives empty.
    List<Constructor> constructors = ClassUtils.getConstructors(clazz);
    // if only one constructor just use it.  If there's more than one we'll inspect more.
    if (constructors.size() == 1) {
      return Optional.of(constructors.get(0));
    }

    return constructors.stream().filter(SpringReflection::isInjectionConstructor).findFirst();
  }

  @DoesNotCallUserCode
  public static Optional<String> getQualifierValue(
      @Nullable final Annotation[] annotations, final SpringFactories factories) {
    // Only a direct Qualifier annotation is read here; aliases through AliasFor are handled by
    // findQualifierValue.
    if (annotations == null) {
      return Optional.empty();
    }
    return ReflectionUtils.findAnnotation(annotations, springNames.getQualifier())
        .flatMap(factories::tryCastToQualifier)
        .map(Qualifier::value);
  }

  /**
   * Finds the value of any {@code @Qualifier} annotation. The annotation may
   * have been used directly {@code @Qualifier("foo")}, or indirectly via the
   * {@code @Qualifier} annotation being aliased by another annotation. This
   * method takes into account the {@code @AliasFor} annotation, so that
   * unrelated {@code value} methods are not read.
   *
   * @param metaAnnotations A list of meta annotations on which attempt to find
   *     a value from a @Qualifier.
   * @return The value of a qualifier annotation found. If no @Qualifier
   *     annotation is found then returns empty.
   */
  @DoesNotCallUserCode
  public static Optional findQualifierValue(
      final List<Annotation> metaAnnotations, final SpringFactories factories) {
    // With several annotations carrying a qualifier value, findAny leaves unspecified which value
    // is returned.
    return metaAnnotations
        .stream()
        .map(annotation -> readQualifierValue(annotation, factories))
        .filter(Objects::nonNull)
        .findAny();
  }

  private static String readQualifierValue(
      final Annotation annotation, final SpringFactories factories) {
    // Null means no usable value: no value method, one not aliased to Qualifier, a failing call, a
    // non-String result or an empty string.
    Method valueMethod = findValueMethod(annotation.annotationType());
    if (!isQualifierAliasMethod(valueMethod, factories)) {
      // The value method is not related to {@code @Qualifier}.
      return null;
    }

    Object result;
    try {
      result = valueMethod.invoke(annotation);
    } catch (final InvocationTargetException | IllegalAccessException e) {
      return null;
    }

    if (!(result instanceof String)) {
      // The value parameter is not the type we expect from a
      // {@code @Qualifier}
      return null;
    }
    String stringResult = (String) result;

    if (stringResult.isEmpty()) {
      return null;
    }

    return stringResult;
  }

  /**
   * Checks whether the given method is declared on or aliased to the
   * {@code Qualifier} annotation by inspecting its {@code @AliasFor}
   * annotations.
   *
   * @param candidate The method to inspect.
   */
  private static boolean isQualifierAliasMethod(
      @Nullable final Method candidate, final SpringFactories factories) {
    // Follows AliasFor.annotation to that annotation's value method and recurses until one is
    // declared on Qualifier; any break in the chain gives false. Only the value method is checked,
    // never the aliased attribute name.
    if (candidate == null) {
      return false;
    }

    // A method is an alias of the {@code @Qualifier} annotation if it
    // is declared on the Qualifier annotation itself...
    ClassName declarer =
        ClassName.of(Preconditions.checkNotNull(candidate.getDeclaringClass()));
    if (springNames.getQualifier().equals(declarer)) {
      return true;
    }
    // or if it is an alias to a method that is an alias of the {@code
    // Qualifier} annotation.
    return ReflectionUtils.findAnnotation(
            Preconditions.checkNotNull(candidate.getDeclaredAnnotations()),
            springNames.getAliasFor())
        .flatMap(factories::tryCastToAliasFor)
        .map(AliasFor::annotation)
        .map(SpringReflection::findValueMethod)
        .map(method -> isQualifierAliasMethod(method, factories))
        .orElse(Boolean.FALSE);
  }

  private static Method findValueMethod(final Class<?> annotationType) {
    // "value" names the default attribute of an annotation.
    final String defaultParameterName = "value";

    // Takes the first method named value in ClassUtils order; null when the annotation has
    // none.
    List<Method> allMethods = ClassUtils.allMethods(annotationType);
    for (final Method method : allMethods) {
      if (method.getName().equals(defaultParameterName)) {
        return method;
      }
    }
    return null;
  }

  /**
   * Will return the name of the repository bean embedded into class.
   *
   * @param testeeDescriptor the testee class.
   * @return Optional containing the name of the bean extracted from the name
   *     property of for example @Repository. Can be empty.
   */
  public static Optional<String> getQualifier(
      final SpringTypeMatcher springTypes, final ClassDescriptor testeeDescriptor) {
    // Empty when no repository ancestor exists or it defines no bean type.
    return springTypes
        .findRepositoryAncestor(testeeDescriptor)
        .flatMap(springTypes::getRepositoryBeanType);
  }

  // Searches the injection points for any that are @Value
  public static boolean hasInjectionPoint(final Class<?> clazz) {
    // Checks fields, then parameters of every constructor, then parameters of Autowired methods
    // only; the first @Value hit returns true. @Value fields count even without an injection
    // annotation.
    ClassName namedId = springNames.getValue();
    ClassName autowiredId = springNames.getAutowired();
    boolean nonBeanNamedInjection =
        ClassUtils.getFields(clazz)
            .stream()
            .flatMap(field -> Stream.of(field.getAnnotations()))
            .anyMatch(
                annotation -> namedId.equals(ClassName.of(annotation.annotationType())));
    if (nonBeanNamedInjection) {
      return true;
    }
    nonBeanNamedInjection =
        ClassUtils.getDeclaredConstructors(clazz)
            .stream()
            .flatMap(constructor -> Stream.of(constructor.getParameters()))
            .flatMap(parameter -> Stream.of(parameter.getAnnotations()))
            .anyMatch(
                annotation -> namedId.equals(ClassName.of(annotation.annotationType())));
    if (nonBeanNamedInjection) {
      return true;
    }
    return ClassUtils.getMethods(clazz)
        .stream()
        .filter(
            method ->
                Stream.of(method.getAnnotations())
                    .anyMatch(
                        annotation ->
                            autowiredId.equals(ClassName.of(annotation.annotationType()))))
        .flatMap(method -> Stream.of(method.getParameters()))
        .flatMap(parameter -> Stream.of(parameter.getAnnotations()))
        .anyMatch(
            annotation -> namedId.equals(ClassName.of(annotation.annotationType())));
  }
}
