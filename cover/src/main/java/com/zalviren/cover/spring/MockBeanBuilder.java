package com.zalviren.cover.spring;

import com.zalviren.cover.commons.classes.KnownClasses;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.tir.TypedBean;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeUtils;
import com.zalviren.tir.types.signature.model.TypeExpr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Builds a {@link MockBeanAttribute}, collecting the dependencies to mock
 * along the way.
 */
public class MockBeanBuilder extends SpringTestConfigBuilder {
  // Dependencies to mock. Filled while collecting dependencies; the build step
  // drops those that match an autowired dependency.
  private final List<BeanDependency> mockDependencies = new ArrayList<>();

  /** Framework classes that are always added as autowired dependencies. */
  private KnownClasses knownClasses = KnownClasses.DEFAULT;

  @Nullable
  private SpringProxy constructionProxy;

  /** The kind of the attribute last copied from, which buildAttribute keeps; null until one is copied. */
  @Nullable
  private SpringTestConfig.TestKind testKind;

  public MockBeanBuilder(final SpringProxy constructionProxy) {
    this.constructionProxy = constructionProxy;
  }

  @Deprecated
  public MockBeanBuilder() {
    this.constructionProxy = null;
  }

  public final MockBeanAttribute buildAttribute(
      JavaType type,
      SpringTypeMatcher typeMatcher,
      boolean considerParentContext) {
    SpringTestConfig springTestConfig = super.build(type, typeMatcher, considerParentContext);
    if (testKind != null) {
      springTestConfig.setTestKind(testKind);
    }
    // Pruning needs the proxy's Spring factories to resolve names. A builder made with the
    // no-argument constructor keeps every mock dependency.
    if (constructionProxy != null) {
      final List<BeanDependency> autowiredDependencies = springTestConfig.getAutowiredDependencies();
      mockDependencies.removeIf(dependency -> autowiredDependencies.stream().anyMatch(
          autowiredDependency -> {
            java.util.Optional<Class<?>> autowiredType = autowiredDependency.type.runtimeClass();
            java.util.Optional<Class<?>> mockType = dependency.type.runtimeClass();
            // Dependencies without a raw class are never pruned.
            if (!autowiredType.isPresent() || !mockType.isPresent()) {
              return false;
            }
            java.util.Optional<String> autowiredResolvedName = this.resolveName(autowiredDependency);
            java.util.Optional<String> mockResolvedName = this.resolveName(dependency);
            // A mock is dropped when both names resolve and are equal, and either type is
            // assignable to the other. For example, a mock of Repo named "repo" goes when RepoImpl
            // "repo" is autowired. A mock whose name cannot be resolved is always kept.
            return autowiredResolvedName.isPresent() && mockResolvedName.isPresent()
                && autowiredResolvedName.equals(mockResolvedName) && (mockType.get()
                    .isAssignableFrom(autowiredType.get())
                    || autowiredType.get().isAssignableFrom(mockType.get()));
          }));
    }
    return new MockBeanAttribute(springTestConfig, this.mockDependencies);
  }

  /**
   * Resolve the name of the specified {@link BeanDependency}.
   *
   * @param beanDependency the {@link BeanDependency} to get the name of. This {@link BeanDependency}
   * needs to have a {@link TypedBean#type} with a class in it, since the method uses reflection on
   * the class to determine the name.
   * @return the bean name, if one had already been specified, otherwise the name of the bean by
   * using reflection on the {@link TypedBean#type}. If no name can be found, {@link Optional#empty()}
   * is returned.
   */
  private java.util.Optional<String> resolveName(final BeanDependency beanDependency) {
    java.util.Optional<String> result;
    if (beanDependency.beanName != null) {
      result = java.util.Optional.of(beanDependency.beanName);
    } else {
      // Reached only for unnamed dependencies. These need the proxy and a raw class for the
      // annotation lookup.
      assert (constructionProxy != null)
              : "This method should not be called if springConstructionProxy wasn't set";
      assert (beanDependency.type.runtimeClass().isPresent())
              : "This method should not be called if the passed in dependency has no class in it";
      result = SpringReflection.getQualifierValue(
              ClassUtils.getAnnotations(beanDependency.type.runtimeClass().get())
                  .toArray(new java.lang.annotation.Annotation[0]),
              constructionProxy.getSpringFactories());
    }
    return result;
  }

  @Override
  public final void copyFrom(SpringTestConfig attribute) {
    super.copyFrom(attribute);
    if (attribute instanceof MockBeanAttribute) {
      // Only a MockBeanAttribute replaces the mock list and the kind. Other attributes leave them
      // untouched.
      this.testKind = attribute.getTestKind();
      this.mockDependencies.clear();
      this.mockDependencies.addAll(
          ((MockBeanAttribute) attribute).getDependencies());
    }
  }

  public final void collectDependencies(SpringFactoryRegistry knownBeans,
      java.util.function.Predicate<TypeExpr> isBuiltType, SpringTypeMatcher typeMatcher) {
    for (BeanDependency key : knownBeans.keys()) {
      // allMatch is true on an empty stream, so a key with no injection sources is skipped as
      // well.
      boolean onlyAutowiredFields =
          knownBeans.valuesFor(key).stream()
              .allMatch(t -> t instanceof InjectionSource.ValueFieldInjection);
      if (onlyAutowiredFields) {
        continue;
      }
      // Lookups and additions use the raw type. Keys differing only in type arguments therefore
      // collapse into one.
      BeanDependency autowiredDependency = key.withRawType();
      if (this.autowiredDependencies.contains(autowiredDependency)) {
        continue;
      }
      // The context, environment and resource loader classes are always autowired and never
      // mocked.
      boolean isKnownType =
          autowiredDependency.type
              .toJavaType()
              .qualifiedName()
              .equals(this.knownClasses.contextClass()
                  .getQualifiedClassName())
          || autowiredDependency.type
                  .toJavaType()
                  .qualifiedName()
                  .equals(this.knownClasses.environmentClass()
                      .getQualifiedClassName())
          || autowiredDependency.type
                  .toJavaType()
                  .qualifiedName()
                  .equals(this.knownClasses.resourceLoaderClass()
                      .getQualifiedClassName());

      if (isKnownType) {
        this.autowiredDependencies.add(autowiredDependency);
      } else if (TypeUtils.matches(autowiredDependency.type, BeanDependency.listType)
          || TypeUtils.matches(autowiredDependency.type, BeanDependency.setType)) {
        this.autowiredDependencies.add(autowiredDependency);
        this.mockDependencies.add(
            BeanDependency.createUnnamed(key.type.getTypeArguments()[0]));
      } else if (TypeUtils.matches(autowiredDependency.type, BeanDependency.mapType)) {
        this.autowiredDependencies.add(autowiredDependency);
        this.mockDependencies.add(
            BeanDependency.createUnnamed(key.type.getTypeArguments()[1]));
      } else if (this.contextConfiguration != null
          && key.type.anyClassMatches(this.contextConfiguration::contains)) {
        // Already covered by the context configuration.
      } else if (isBuiltType.test(autowiredDependency.type)) {
        // Types accepted by the predicate are mocked.
        this.mockDependencies.add(autowiredDependency);
      } else if (autowiredDependency.type.anyClassMatches(typeMatcher::isValueType)) {
        // Value types are both autowired and added to the context. All other types are added to
        // the context only.
        this.autowiredDependencies.add(autowiredDependency);
        this.addContextType(autowiredDependency.type.toJavaType());
      } else {
        this.addContextType(autowiredDependency.type.toJavaType());
      }
    }
  }

  /**
   * Ensure that the specified {@code beanClass} is mocked by the {@link MockBeanAttribute} of
   * this {@link MockBeanBuilder}.
   *
   * @param beanClass the {@link Class} of the bean to be mocked. This must be a non-null class.
   * @param beanName The name of the bean. This can be null if the bean is not given a name.
   * @return {@code true} iff at least one bean will be mocked in this builder as a result of this
   * method.
   */
  public final boolean addMockBean(final Class<?> beanClass, @Nullable final String beanName) {
    boolean result = true;
    // Returns false without any change if some mock dependency already has beanClass in its type,
    // whatever its name.
    if (this.mockDependencies.stream()
        .anyMatch(beanDependency -> beanDependency.type.anyClassMatches(beanClass::equals))) {
      result = false;
    } else {
      BeanDependency newBeanDependency =
          BeanDependency.create(TypeUtils.fromClass(beanClass), beanName);
      this.mockDependencies.add(newBeanDependency);
      // Removal uses equals, so only an autowired dependency with the same type and name stops
      // being autowired.
      this.autowiredDependencies.remove(newBeanDependency);

      if (this.contextConfiguration != null) {
        this.contextConfiguration.addClass(beanClass);
      }
    }
    return result;
  }

  /**
   * Making sure that only types passing through the predicate are
   * added to {@link #mockDependencies}. All other types are instead added
   * to {@link #contextConfiguration}, if it is present and not fixed.
   */
  final boolean addMatchingTypes(
      Predicate<TypeExpr> predicate,
      Set<Class<?>> collection) {
    // Null classes are dropped. Accepted types go to the mocks, and the rest go to the context
    // configuration.
    Map<Boolean, List<JavaType>> partition =
        collection.stream()
            .filter(Objects::nonNull)
            .map(TypeUtils::fromClass)
            .map(TypeExpr::toJavaType)
            .collect(
                Collectors.partitioningBy(
                    t -> predicate.test(TypeExpr.of(t)),
                    Collectors.toList()));
    boolean mockBeanAttributeChanged = false;
    List<JavaType> dependencyTypes = this.mockDependencies.stream()
        .map(d -> d.type.toJavaType())
        .collect(Collectors.toList());
    // The flag is computed before the additions below. An empty accepted set never sets it.
    if (!dependencyTypes.containsAll(partition.get(Boolean.TRUE))) {
      mockBeanAttributeChanged = true;
    }
    this.mockDependencies
        .addAll(partition.get(Boolean.TRUE).stream()
            .filter(type -> !dependencyTypes.contains(type))
            .map(type -> BeanDependency.create(TypeExpr.of(type), null))
            .collect(Collectors.toList()));

    boolean contextConfigurationAttributeChanged = false;
    // A fixed context configuration is never extended, and it does not count as a change.
    if (this.contextConfiguration != null && !this.contextConfiguration.isFixed()) {
      contextConfigurationAttributeChanged = this.contextConfiguration.addClasses(
          partition.get(Boolean.FALSE).stream()
              .map(JavaType::toClass)
              .collect(Collectors.toList()));
    }

    return mockBeanAttributeChanged || contextConfigurationAttributeChanged;
  }
}
