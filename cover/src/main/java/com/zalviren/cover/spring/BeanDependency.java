package com.zalviren.cover.spring;

import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.GenericTypes;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.TypedBean;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeUtils;
import com.zalviren.tir.types.signature.model.ParameterizedTypeExpr;
import com.zalviren.tir.types.signature.model.TypeExpr;
import com.zalviren.tir.types.signature.model.TypeExprs;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.json.simple.JSONObject;

/**
 * A Spring bean dependency, identified by its type and an optional bean name.
 */
@DoesNotCallUserCode
public class BeanDependency extends TypedBean implements Comparable {
  /** {@link TypedBean#type} of a map with unconstrained type arguments. */
  public static final TypeExpr mapType =
      new ParameterizedTypeExpr(Map.class, new TypeExpr[] {TypeExprs.ANY, TypeExprs.ANY});

  /** {@link TypedBean#type} of a set with an unconstrained type argument. */
  public static final TypeExpr setType =
      new ParameterizedTypeExpr(Set.class, new TypeExpr[] {TypeExprs.ANY});

  /** {@link TypedBean#type} of a list with an unconstrained type argument. */
  public static final TypeExpr listType =
      new ParameterizedTypeExpr(List.class, new TypeExpr[] {TypeExprs.ANY});

  @DoesNotCallUserCode
  private BeanDependency(TypeExpr type, @Nullable String qualifiedName) {
    super(type, qualifiedName);
  }

  @DoesNotCallUserCode
  public static BeanDependency create(TypeExpr type, @Nullable String beanName) {
    // All instances are built here; the constructor is private, so every factory below ends up at
    // this call.
    return new BeanDependency(type, beanName);
  }

  public static BeanDependency createUnnamed(TypeExpr type) {
    return create(type, null);
  }

  @Override
  public final JSONObject toJson() {
    JSONObject result = new JSONObject();
    result.put("type", TypeUtils.toJsonValue(type));
    // beanName is written even when it is null.
    result.put("beanName", beanName);
    return result;
  }

  public final BeanDependency withRawType() {
    // Drops the type arguments but keeps the bean name. For example, "List<Foo> foo" becomes "List
    // foo".
    return create(TypeExpr.of(type.toJavaType().erasure()), beanName);
  }

  @Override
  @DoesNotCallUserCode
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never equals a
    // BeanDependency. This keeps equals symmetric.
    TypedBean that = (BeanDependency) o;
    return Objects.equals(type, that.type) && Objects.equals(beanName, that.beanName);
  }

  @Override
  @DoesNotCallUserCode
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal dependencies share a hash.
    return Objects.hash(type, beanName);
  }

  /**
   * Create keys for annotated fields in the given bean, and pair them with
   * field injection as the way of injecting them.
   * @param type to search.
   * @param springFactories to use for the search.
   * @return keys and injection sources.
   */
  @DoesNotCallUserCode
  public static List<Pair<BeanDependency, InjectionSource>> fromAnnotatedFields(
      JavaType type,
      SpringFactories springFactories) {
    // A qualifier on the field wins. Without one, resolve tries the qualifier annotations on the
    // class of the field's type.
    return ClassUtils.allFields(type.toClass()).stream()
        .filter(SpringReflection::isInjectionField)
        .map(
            field ->
                Pair.of(
                    create(
                        TypeExpr.of(type.fieldType(field)),
                        SpringReflection.getQualifierValue(field.getAnnotations(), springFactories)
                            .orElse(null)),
                    (InjectionSource) new InjectionSource.FieldInjection(field.getName())))
        .map(pair -> Pair.of(resolve(pair.first, springFactories), pair.second))
        .collect(Collectors.toList());
  }

  /**
   * Create keys for the fields of the given bean selected by
   * {@link SpringReflection#isNamedField}, and pair them with value field
   * injection as the way of injecting them.
   * @param type to search.
   * @param springFactories to use for the search.
   * @return keys and injection sources.
   */
  @DoesNotCallUserCode
  public static List<Pair<BeanDependency, InjectionSource>> fromFields(
      JavaType type,
      SpringFactories springFactories) {
    // These fields never contribute a qualifier. Any bean name comes only from resolve, via the
    // class of the field's type.
    return ClassUtils.allFields(type.toClass()).stream()
        .filter(SpringReflection::isNamedField)
        .map(
            field ->
                Pair.of(
                    create(TypeExpr.of(type.fieldType(field)), null),
                    (InjectionSource) new InjectionSource.ValueFieldInjection(field.getName())))
        .map(pair -> Pair.of(resolve(pair.first, springFactories), pair.second))
        .collect(Collectors.toList());
  }

  /**
   * Create keys for the non-primitive, non-String parameters of injection
   * methods in the given bean, and pair them with setter injection as the way
   * of injecting them.
   * @param type to search.
   * @param springFactories to use for the search.
   * @return keys and injection sources.
   */
  @DoesNotCallUserCode
  public static List<Pair<BeanDependency, InjectionSource>> fromMethodParameters(
      JavaType type,
      SpringFactories springFactories) {
    // Each parameter that is neither primitive nor String becomes its own pair, and all of them
    // refer to the same method through SetterInjection.
    return SpringReflection.getInjectionMethods(type.toClass())
        .stream()
        .flatMap(
            method ->
                Stream.of(method.getParameters())
                    .filter(parameter -> !parameter.getType().isPrimitive()
                        && parameter.getType() != String.class)
                    .map(
                        parameter -> Pair.of(
                            create(
                                TypeExpr.of(type.resolve(parameter.getParameterizedType())),
                                SpringReflection.getQualifierValue(
                                    parameter.getAnnotations(), springFactories)
                                        .orElse(null)),
                        (InjectionSource) new InjectionSource.SetterInjection(method))))
        .map(pair -> Pair.of(resolve(pair.first, springFactories), pair.second))
        .collect(Collectors.toList());
  }

  /**
   * Create keys for the non-primitive, non-String parameters of the injection
   * constructor in the given bean, and pair them with constructor injection as
   * the way of injecting them.
   * @param type to search.
   * @param springFactories to use for the search.
   * @return keys and injection sources.
   */
  @DoesNotCallUserCode
  public static List<Pair<BeanDependency, InjectionSource>> fromConstructorParameters(
      JavaType type,
      SpringFactories springFactories) {
    // With no injection constructor, both arrays are empty and the result is an empty list.
    Optional<Constructor> constructor = SpringReflection.getInjectionConstructor(type.toClass());
    Type[] paramTypes =
        Optionals.streamOf(constructor)
            .flatMap(c -> Stream.of(c.getGenericParameterTypes()))
            .map(GenericTypes::resolve)
            .toArray(Type[]::new);
    Annotation[][] paramAnnotations =
        constructor
            .map(Executable::getParameterAnnotations)
            .orElse(new Annotation[0][0]);

    List<Pair<BeanDependency, InjectionSource>> result = new ArrayList<>();
    for (int i = 0; i < paramTypes.length; i++) {
      // As for method parameters, a primitive or String parameter is a value, not a bean.
      if (paramTypes[i] == String.class
          || paramTypes[i] instanceof Class && ((Class<?>) paramTypes[i]).isPrimitive()) {
        continue;
      }
      // The annotation array may be shorter than the type array. Positions past its end pass null
      // rather than throwing.
      Annotation[] parameterAnnotations =
          i < paramAnnotations.length ? paramAnnotations[i] : null;

      Pair<BeanDependency, InjectionSource> pair =
          Pair.of(
              create(
                  TypeExpr.of(type.resolve(paramTypes[i])),
                  SpringReflection.getQualifierValue(parameterAnnotations, springFactories)
                      .orElse(null)),
              new InjectionSource.ConstructorInjection());
      result.add(Pair.of(resolve(pair.first, springFactories), pair.second));
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(type);
    // An unnamed dependency prints as its type alone, for example "Foo". A named one prints as
    // "Foo myFoo".
    if (null != beanName) {
      result.append(" ").append(beanName);
    }
    return result.toString();
  }

  /**
   * Fill in a missing bean name from the qualifier annotations on the class of
   * the dependency's type.
   */
  private static BeanDependency resolve(BeanDependency dep, SpringFactories factories) {
    // An explicit name is kept as is, and the class annotations are not consulted.
    if (dep.beanName != null) {
      return dep;
    }
    Optional<Class<?>> declaringClass = dep.type.runtimeClass();
    // This check runs only with assertions enabled. Otherwise a type with no raw class fails at
    // get() with NoSuchElementException.
    assert declaringClass.isPresent()
        : "Field type needs to be concrete, but we got " + dep.type;
    // If the class has no qualifier, the dependency is returned unchanged, still unnamed.
    return SpringReflection.getQualifierValue(
            ClassUtils.getAnnotations(declaringClass.get()).toArray(new Annotation[0]),
            factories)
        .map(beanName -> create(dep.type, beanName))
        .orElse(dep);
  }

  @DoesNotCallUserCode
  @Override
  public int compareTo(Object other) {
    BeanDependency that = (BeanDependency)other;
    // Equal dependencies compare as 0 before any ordering is tried.
    if (this.equals(that)) {
      return 0;
    }
    int result;
    // Names decide only when both are present. For example, "Foo a" against "Bar b" orders by a
    // and b. "Foo a" against unnamed "Bar" falls through to the type sort key.
    if (this.beanName != null && that.beanName != null) {
      result = this.beanName.compareTo(that.beanName);
      if (result != 0) {
        return result;
      }
    }
    result = TypeUtils.sortKey(this.type).compareTo(TypeUtils.sortKey(that.type));
    if (result != 0) {
      return result;
    }
    // With the same type sort key, an unnamed dependency orders before a named one.
    return Boolean.compare(this.beanName != null, that.beanName != null);
  }
}
