package com.zalviren.cover.spring;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.types.ClassHierarchy;
import com.zalviren.tir.ContextConfiguration;
import com.zalviren.tir.model.ClassDescriptor;
import com.zalviren.tir.model.type.node.ConcreteType;
import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.tir.model.type.node.TypeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/** Builds a spring test config. */
public class SpringTestConfigBuilder {

  /**
   * Null until setContextConfiguration or an add method creates it; build throws
   * IllegalArgumentException while it is still null.
   */
  @Nullable protected ContextConfiguration contextConfiguration;

  private final List<String> propertySources;

  private final List<String> testPropertySources;

  protected final List<BeanDependency> autowiredDependencies;

  private boolean transactional;

  /** The list of spring profiles enabled during the test cases. */
  private final List<String> springProfiles;

  public final void setContextConfiguration(final ContextConfiguration contextConfiguration) {
    this.contextConfiguration = contextConfiguration;
  }

  public SpringTestConfigBuilder() {
    propertySources = new ArrayList<>();
    testPropertySources = new ArrayList<>();
    autowiredDependencies = new ArrayList<>();
    transactional = false;
    springProfiles = new ArrayList<>();
  }

  /**
   * Adds the type node to the list of dependencies.
   *
   * @param typeNode the type to add as a dependency.
   * @param introduced the type added as a context class, if not null.
   * @return The SpringTestConfigBuilder, with the dependency added.
   */
  public final SpringTestConfigBuilder addDependencyClass(
          final TypeNode typeNode, final ReferenceType introduced) {
    // typeNode must be a ReferenceType. The dependency gets no name, and a null introduced adds no
    // context class.
    addDependency((ClassDescriptor) typeNode, null);
    if (introduced != null) {
      addContextClass(introduced);
    }
    return this;
  }

  public final void addDependency(final ClassDescriptor classDescriptor, @Nullable final String name) {
    autowiredDependencies.add(
        BeanDependency.create(ReferenceType.fromDescriptor(classDescriptor), name));
  }

  /**
   * Adds the referenced {@link ReferenceType} as a context class created by
   * the test file.
   *
   * @param type the type to add as a context class
   */
  public final void addContextClass(final ReferenceType type) {
    // Checked only when assertions are enabled; otherwise a non-concrete type fails at the cast
    // below with ClassCastException.
    assert type instanceof ConcreteType
        : String.format("Expected %s to be a concrete type", type);

    final Class clazz = ((ConcreteType) type).getJavaClass();
    if (contextConfiguration == null) {
      contextConfiguration = ContextConfiguration.ofClasses(new Class[] {clazz});
    } else if (!contextConfiguration.hasLocations()) {
      contextConfiguration.addClasses(new Class[] {clazz});
    }
  }

  /** Adds the class of the descriptor as a context class. */
  public final void addContextType(final ClassDescriptor clazz) {
    if (contextConfiguration == null) {
      contextConfiguration = ContextConfiguration.ofClasses(new Class[] {clazz.toClass()});
    } else if (!contextConfiguration.hasLocations()) {
      contextConfiguration.addAllClasses(Arrays.asList(clazz.toClass()));
    }
  }

  /**
   * Adds the Class Identifier as a class created by the test file.
   *
   * @param clazz the identifier to add as a context type
   */
  public final void addReflectedClass(final ClassName clazz) {
    // Unlike addContextClass and addContextType, this adds the identifier even when the
    // configuration already has locations.
    if (contextConfiguration == null) {
      contextConfiguration = ContextConfiguration.empty();
    }
    contextConfiguration.addClassIdentifiers(Arrays.asList(clazz));
  }

  /**
   * Adds a property source file.
   *
   * @param file a string path to the property file.
   * @return The SpringTestConfigBuilder, with the property source added.
   */
  public SpringTestConfigBuilder addPropertySource(final String file) {
    // Duplicates are dropped here, whereas test property sources and profiles are appended as
    // given.
    if (!propertySources.contains(file)) {
      propertySources.add(file);
    }
    return this;
  }

  public final SpringTestConfigBuilder addTestPropertySource(final String value) {
    testPropertySources.add(value);
    return this;
  }

  final boolean addPropertySources(final List<String> files) {
    final int size = propertySources.size();
    files.forEach(this::addPropertySource);
    // True only if at least one new file was added: holding [a], the list [a, b] gives true and
    // [a] gives false.
    return (size < propertySources.size()) ? true : false;
  }

  /** Marks the test to be transactional. */
  public final void markTransactional() {
    transactional = true;
  }

  /**
   * Copy all the current state of the passed {@link SpringTestConfig} to this
   * builder.
   *
   * @param config the config to be copied from.
   */
  public void copyFrom(final SpringTestConfig config) {
    // The ContextConfiguration is shared, not copied, so later add calls here change the one
    // config holds too. The lists get copies of the contents; the kind and the remaining flags are
    // derived again in build.
    contextConfiguration = config.getContextConfiguration();
    propertySources.clear();
    propertySources.addAll(config.getPropertySources());
    testPropertySources.clear();
    testPropertySources.addAll(config.getTestPropertySources());
    springProfiles.clear();
    springProfiles.addAll(config.getSpringProfiles());
    autowiredDependencies.clear();
    autowiredDependencies.addAll(config.getAutowiredDependencies());
    transactional = config.isTransactional();
  }

  /**
   * Adds spring profiles enabled during the test cases.
   *
   * @param profiles a list of the spring profiles string.
   */
  public final void addProfiles(final List<String> profiles) {
    springProfiles.addAll(profiles);
  }

  /**
   * Builds the test config.
   *
   * @param testeeDescriptor the type under test.
   * @return the built SpringTestConfig.
   */
  public final SpringTestConfig build(
      final ClassDescriptor testeeDescriptor,
      final SpringTypeMatcher springTypes,
      final boolean isSpringBootPresent) {
    if (contextConfiguration == null) {
      throw new IllegalArgumentException(
          "dependencies in context configuration should be set before calling build");
    }

    // Computed once for both the early return and the choice of kind.
    final boolean registeredClass = springTypes.isBeanType(testeeDescriptor.toClass());
    // For a non-spring class without autowired dependencies emit a minimal config.
    if (!registeredClass && autowiredDependencies.isEmpty()) {
      return new SpringTestConfig(
          contextConfiguration,
          propertySources,
          testPropertySources,
          springProfiles,
          autowiredDependencies,
          transactional,
          false,
          null,
          SpringTestConfig.TestKind.NON_SPRING_TEST_KIND,
          Collections.emptyList(),
          false);
    }
    // Bean types from the dependency hierarchies plus the testee, minus repositories, without
    // duplicates and in first-seen order. The testee comes last unless a hierarchy already held
    // it.
    final List<Class<?>> controllerClasses =
        Stream.concat(
                autowiredDependencies.stream()
                    .map(dep -> dep.type.toRawClass())
                    .flatMap(ClassHierarchy::allTypes),
                Stream.of(testeeDescriptor.toClass()))
            .filter(clazz -> !springTypes.isRepositoryClass(clazz))
            .filter(springTypes::isBeanType)
            .distinct()
            .collect(Collectors.toList());

    // Classes of the autowired hierarchies that are neither repositories nor beans.
    final List<Class<?>> webMvcClasses =
        autowiredDependencies
            .stream()
            .map(dep -> dep.type.toRawClass())
            .flatMap(ClassHierarchy::allTypes)
            .filter(clazz -> !springTypes.isRepositoryClass(clazz))
            .filter(clazz -> !springTypes.isBeanType(clazz))
            .distinct()
            .collect(Collectors.toList());

    // True when any non-repository, non-bean class other than the testee appears among
    // webMvcClasses or the context classes.
    final boolean hasOtherContextTest =
        Stream.concat(webMvcClasses.stream(), contextConfiguration.getClasses().stream())
            .filter(clazz -> !springTypes.isRepositoryClass(clazz))
            .filter(clazz -> !springTypes.isBeanType(clazz))
            .anyMatch(clazz -> !clazz.equals(testeeDescriptor.toClass()));

    final boolean isQualified = springTypes.isQualifierType(testeeDescriptor.toClass());

    // Holds only when no bean class was found, the testee is the single non-bean class, nothing
    // else sits in the context and the testee is not a qualifier type.
    final boolean hasSpringUnits =
        (controllerClasses.isEmpty()
                && webMvcClasses.size() == 1
                && webMvcClasses.get(0).equals(testeeDescriptor.toClass())
                && !hasOtherContextTest
                && !isQualified)
            ? true
            : false;

    // We identify cases of web mvc test classes that can be used in @WebMvcTest
    // unit tests.
    boolean isWebMvcControllerTest =
        (!controllerClasses.isEmpty()
                && (webMvcClasses.isEmpty()
                    || (webMvcClasses.size() == 1
                        && webMvcClasses.get(0).equals(testeeDescriptor.toClass())))
                && !hasOtherContextTest)
            ? true
            : false;

    SpringTestConfig.TestKind kind;

    boolean shouldBeanBeInjectedToUnitTest = false;

    String repositoryBeanName = null;

    // Order decides the kind: a component testee always wins, then any bean testee becomes
    // CONTROLLER_TEST_KIND before the web MVC and Spring Boot checks run.
    if (springTypes.isComponent(testeeDescriptor.toClass())) {
      kind = SpringTestConfig.TestKind.REPOSITORY_TEST_KIND;

      if (springTypes.isInjectable(testeeDescriptor.toClass())) {
        shouldBeanBeInjectedToUnitTest = true;
      }
      // Null when there is no repository ancestor or it yields no bean type.
      repositoryBeanName = SpringReflection.getQualifier(springTypes, testeeDescriptor).orElse(null);
    } else if (!registeredClass && autowiredDependencies.isEmpty()) {
      kind = SpringTestConfig.TestKind.NON_SPRING_TEST_KIND;
    } else if (registeredClass) {
      kind = SpringTestConfig.TestKind.CONTROLLER_TEST_KIND;
    } else if (isWebMvcControllerTest) {
      kind = SpringTestConfig.TestKind.WEB_MVC_TEST_KIND;
    } else if (isSpringBootPresent && !hasSpringUnits) {
      kind = SpringTestConfig.TestKind.SPRING_BOOT_TEST_KIND;
    } else {
      kind = SpringTestConfig.TestKind.SPRING_UNIT_TEST_KIND;
    }
    return new SpringTestConfig(
        this.contextConfiguration,
        this.propertySources,
        this.testPropertySources,
        this.springProfiles,
        this.autowiredDependencies,
        this.transactional,
        shouldBeanBeInjectedToUnitTest,
        repositoryBeanName,
        kind,
        controllerClasses,
        false);
  }
}
