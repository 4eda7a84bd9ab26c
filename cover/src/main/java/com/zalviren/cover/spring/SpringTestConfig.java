/*
 * Holds the Spring test setup for one generated test: context configuration, property sources,
 * profiles, the beans to autowire, the test kind and the controller classes. create() gathers the
 * XML configuration files for an ancestor class and hands them to SpringTestConfigBuilder, whose
 * build() picks the TestKind and calls the public constructor. applyTo() then copies a TestModel
 * and adds one Autowired field per dependency plus the annotations from buildConfigurations(),
 * which delegates to SpringTestAnnotations and appends TestPropertySource and WebFluxTest entries.
 * kind, transactional and entityScan can be changed later through setters, while the with* methods
 * return new instances that share every other reference with this one.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.naming.NameCache;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.tir.model.ClassDescriptor;
import com.zalviren.tir.AnnotationEntry;
import com.zalviren.tir.ContextConfiguration;
import com.zalviren.tir.Dependency;
import com.zalviren.tir.FieldDefinitions;
import com.zalviren.tir.TestModel;
import com.zalviren.tir.TestConfigSource;
import com.zalviren.tir.model.type.node.ConcreteType;
import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.tir.model.type.node.TypeElement;
import com.zalviren.tir.model.type.node.TypeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Mirrors the spring-test components used in the user's test class within:
 *
 * <ul>
 *     <li>{@code ContextConfiguration} annotation.
 *     <li>{@code Autowired} dependency fields.
 * </ul>
 */
public class SpringTestConfig implements TestConfigSource {
  /**
   * How the test class should be setup to test classes having that Spring
   * annotation applied.
   */
  public enum TestKind {
    /**
     * SpringTestConfigBuilder.build picks this when the testee is a bean type but not a component.
     */
    CONTROLLER_TEST_KIND,

    /**
     * Picked when there are controller classes, the non-bean autowired classes are none or only
     * the testee itself, and no other non-bean context class is present.
     */
    WEB_MVC_TEST_KIND,

    /**
     * Picked when Spring Boot is present and the single-unit case (hasSpringUnits in the builder)
     * does not hold.
     */
    SPRING_BOOT_TEST_KIND,

    /**
     * Fallback when no earlier branch of the builder's kind selection matched.
     */
    SPRING_UNIT_TEST_KIND,

    /**
     * Checked first in build, for component testees; that path also stores the repository bean
     * name as entityScan and sets allowBeanDefinitionOverriding when the testee is injectable.
     */
    REPOSITORY_TEST_KIND,

    /** A normal (non-Spring) test class. */
    NON_SPRING_TEST_KIND,

    /**
     * build never selects this, so it comes only from the constructor or setTestKind; it is the
     * only kind that makes buildConfigurations append a webFluxTest entry built from
     * controllerClasses.
     */
    WEBFLUX_TEST_KIND
  }

  /**
   * Not final because setTestKind may replace it after construction; it drives buildConfigurations
   * and is part of equals, hashCode and the JSON output.
   */
  private SpringTestConfig.TestKind kind;

  /**
   * Shared by reference, including with copies made by the copy constructor, so classes added to
   * it are seen by every config holding it.
   */
  private final ContextConfiguration contextConfiguration;

  private final List<String> propertySources;

  private final List<String> testPropertySources;

  private final List<String> springProfiles;

  /**
   * Each entry becomes one Autowired field in applyTo, and dependsOn matches its types by equals.
   */
  private final List<BeanDependency> autowiredDependencies;

  /**
   * As set by build, this is the repository bean name for REPOSITORY_TEST_KIND, or null when none
   * is found and for every other kind.
   */
  @Nullable private String entityScan;

  private final boolean hasWebAppConfiguration;

  /**
   * As set by build, these are the distinct bean-type, non-repository classes from the autowired
   * hierarchies plus the testee; toJson writes only their names.
   */
  private final List<Class<?>> controllerClasses;

  /**
   * build sets this true only when the testee is both a component and injectable.
   */
  private final boolean allowBeanDefinitionOverriding;

  public final List<String> getTestPropertySources() {
    return testPropertySources;
  }

  /**
   * create marks the config transactional when the autowired type is injectable or a component.
   */
  private boolean transactional;

  public final void setTestKind(final TestKind kind) {
    this.kind = kind;
  }

  public final void setTransactional(final boolean transactional) {
    this.transactional = transactional;
  }

  /**
   * Constructs a {@link SpringTestConfig} object.
   *
   * @param contextConfiguration the context configuration object.
   * @param propertySources the list of properties resources.
   * @param autowiredDependencies the list of autowired dependency fields.
   * @param transactional whether the context is transactional or not.
   * @param entityScan value of {@code EntityScan} annotation if present in the
   *     test file, null if not.
   * @param kind is the kind of test.
   * @param hasWebAppConfiguration whether it is annotated with WebAppConfiguration
   */
  public SpringTestConfig(
      final ContextConfiguration contextConfiguration,
      final List<String> propertySources,
      final List<String> testPropertySources,
      final List<String> springProfiles,
      final List<BeanDependency> autowiredDependencies,
      final boolean transactional,
      final boolean allowBeanDefinitionOverriding,
      @Nullable final String entityScan,
      final TestKind kind,
      final List<Class<?>> controllers,
      final boolean hasWebAppConfiguration) {
    // The lists are stored as given, not copied, so later changes by the caller show up here;
    // build passes its own lists, so changes to the builder after build() affect the returned
    // config.
    this.contextConfiguration = contextConfiguration;
    this.propertySources = propertySources;
    this.testPropertySources = testPropertySources;
    this.springProfiles = springProfiles;
    this.autowiredDependencies = autowiredDependencies;
    this.transactional = transactional;
    this.allowBeanDefinitionOverriding = allowBeanDefinitionOverriding;
    this.entityScan = entityScan;
    this.kind = kind;
    this.controllerClasses = controllers;
    this.hasWebAppConfiguration = hasWebAppConfiguration;
  }

  /**
   * Copies each list into a new ArrayList so that list changes on either side stay separate, while
   * contextConfiguration, entityScan and the dependency objects themselves are still shared.
   */
  SpringTestConfig(final SpringTestConfig other) {
    this.contextConfiguration = other.contextConfiguration;
    this.propertySources = new ArrayList<>(other.propertySources);
    this.testPropertySources = new ArrayList<>(other.testPropertySources);
    this.autowiredDependencies = new ArrayList<>(other.autowiredDependencies);
    this.kind = other.kind;
    this.allowBeanDefinitionOverriding = other.allowBeanDefinitionOverriding;
    this.entityScan = other.entityScan;
    this.hasWebAppConfiguration = other.hasWebAppConfiguration;
    this.controllerClasses = new ArrayList<>(other.controllerClasses);
    this.transactional = other.transactional;
    this.springProfiles = new ArrayList<>(other.springProfiles);
  }

  /**
   * Only the dependency list changes; every other list and the context configuration stay shared
   * with this instance, as in both other with* methods.
   */
  public SpringTestConfig withAutowiredDependencies(final List<BeanDependency> deps) {
    return new SpringTestConfig(
        this.contextConfiguration,
        this.propertySources,
        this.testPropertySources,
        this.springProfiles,
        deps,
        this.transactional,
        this.allowBeanDefinitionOverriding,
        this.entityScan,
        this.kind,
        this.controllerClasses,
        this.hasWebAppConfiguration);
  }

  public SpringTestConfig withPropertySources(final List<String> propertySources) {
    return new SpringTestConfig(
        this.contextConfiguration,
        propertySources,
        this.testPropertySources,
        this.springProfiles,
        this.autowiredDependencies,
        this.transactional,
        this.allowBeanDefinitionOverriding,
        this.entityScan,
        this.kind,
        this.controllerClasses,
        this.hasWebAppConfiguration);
  }

  public SpringTestConfig withTestPropertySources(final List<String> testPropertySources) {
    return new SpringTestConfig(
        this.contextConfiguration,
        this.propertySources,
        testPropertySources,
        this.springProfiles,
        this.autowiredDependencies,
        this.transactional,
        this.allowBeanDefinitionOverriding,
        this.entityScan,
        this.kind,
        this.controllerClasses,
        this.hasWebAppConfiguration);
  }

  public final void setEntityScan(@Nullable final String entityScan) {
    this.entityScan = entityScan;
  }

  public final List<String> getPropertySources() {
    return propertySources;
  }

  public final List<String> getSpringProfiles() {
    return springProfiles;
  }

  public final TestKind getTestKind() {
    return kind;
  }

  public final boolean isTransactional() {
    return transactional;
  }

  /**
   * @return contextConfiguration
   */
  @DoesNotCallUserCode
  public final ContextConfiguration getContextConfiguration() {
    return contextConfiguration;
  }

  /**
   * @return autowiredDependencies
   */
  @DoesNotCallUserCode
  public final List<BeanDependency> getAutowiredDependencies() {
    return autowiredDependencies;
  }

  /**
   * Fields and annotations go on a new TestModel built from test. Each dependency
   * becomes one Autowired field, named through a NameCache created for this call only. Annotations
   * are derived from the imports of the passed test.
   */
  @Override
  public TestModel applyTo(
      final TestModel test,
      final SpringTypeMatcher springTypes,
      final boolean isSpringBootPresent) {
    // The passed model is not modified; all additions go to this copy.
    TestModel result = new TestModel(test);
    List<BeanDependency> dependencies = this.autowiredDependencies;
    NameCache cache = new NameCache();
    // Raw list because FieldDefinitions.create results are added as they come; order follows
    // autowiredDependencies.
    List autowiredFields = new ArrayList<>();
    for (BeanDependency dependency : dependencies) {
      autowiredFields.add(
          FieldDefinitions.create(
              dependency.type, cache, new AnnotationEntry[] {AnnotationEntry.autowired()}));
    }
    result.addFields(autowiredFields);
    // Imports are read from the original test, not from result, so they do not include anything
    // added by the Autowired fields above.
    List<AnnotationEntry> contextConfigurations = buildConfigurations(test.getImports());
    result.addAnnotations(contextConfigurations);
    return result;
  }

  public final List<AnnotationEntry> buildConfigurations(final Set imports) {
    List<AnnotationEntry> annotationEntrs =
        SpringTestAnnotations.buildAnnotations(
            this.springProfiles,
            this.propertySources,
            this.contextConfiguration,
            SpringTestAnnotations.getAutowiredTypes(imports),
            this.kind,
            this.controllerClasses,
            this.hasWebAppConfiguration,
            this.allowBeanDefinitionOverriding,
            this.entityScan,
            this.transactional);

    // result is the same list object that buildAnnotations returned, and the appends below modify
    // it in place, so that list must accept additions.
    List<AnnotationEntry> result = annotationEntrs;

    // Skipped when empty, so no TestPropertySource entry is emitted without values; the first
    // argument is always an empty list here.
    if (!testPropertySources.isEmpty()) {
      List<AnnotationEntry> entries =
          AnnotationEntry.testPropertySources(Collections.emptyList(), this.testPropertySources);
      result.addAll(entries);
    }

    if (this.kind == TestKind.WEBFLUX_TEST_KIND) {
      AnnotationEntry controllers = AnnotationEntry.webFluxTest(this.controllerClasses);
      result.add(controllers);
    }

    return result;
  }

  public static SpringTestConfig create(
      final XmlConfigIndex xmlIndex,
      final TypeNode ancestor,
      final TypeElement autowiredType,
      final SpringTypeMatcher springTypes,
      final boolean isSpringBootPresent,
      final List<String> profiles) {
    // ancestor must be a ConcreteType, or the cast throws ClassCastException; the XML files found
    // for these profiles and the ancestor's class name become the context configuration locations.
    List<String> configFiles =
        xmlIndex
            .findFiles(profiles, ((ConcreteType) ancestor).getJavaClass().getName())
            .stream()
            .map(XmlConfigIndex.XmlConfigFile::getResourcePath)
            .collect(Collectors.toList());
    SpringTestConfigBuilder springConfig = new SpringTestConfigBuilder();
    ContextConfiguration resources = ContextConfiguration.fromLocations(configFiles);
    springConfig.setContextConfiguration(resources);
    TypeNode autowiredTypeNode = autowiredType.getTypeNode();
    // For an array type no dependency is added and the ancestor is not offered as a context class;
    // when it is offered, addContextClass skips it if the configuration already has locations.
    if (!autowiredType.isArray()) {
      springConfig.addDependencyClass(autowiredTypeNode, (ReferenceType) ancestor);
    }
    // Unlike the branch above, this cast runs for arrays too.
    Class<?> type = ((ConcreteType) autowiredTypeNode).getJavaClass();
    if (springTypes.isInjectable(type) || springTypes.isComponent(type)) {
      springConfig.markTransactional();
    }
    springConfig.addProfiles(profiles);
    // build throws IllegalArgumentException when the context configuration is null; here it was
    // set just above, so that check passes.
    return springConfig.build(
        (ClassDescriptor) autowiredTypeNode, springTypes, isSpringBootPresent);
  }

  /**
   * Does this spring test config depend on the given {@link ReferenceType}
   *
   * @return true if the configuration refers to the type
   */
  public boolean dependsOn(final ReferenceType referenceType) {
    // The context configuration is checked first; dependency types are compared only if no class
    // of the reference type is in the context configuration.
    if (referenceType.anyClassMatches(
        (Predicate<Class>) clazz -> contextConfiguration.containsClass(clazz))) {
      return true;
    }

    return autowiredDependencies.stream().anyMatch(dependency -> dependency.type.equals(referenceType));
  }

  /**
   * No additional dependencies are contributed.
   *
   * @return an empty list
   */
  @Override
  public List<? extends Dependency> getAdditionalDependencies() {
    // Always empty, since the Autowired fields are added directly by applyTo.
    return Collections.emptyList();
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    final String newline = System.lineSeparator();
    // Each non-empty part goes on its own line; the profiles line, when present, has no trailing
    // separator.
    builder.append(kind).append(newline);
    if (!controllerClasses.isEmpty()) {
      builder.append("controllers=").append(controllerClasses).append(newline);
    }
    if (contextConfiguration != null && !contextConfiguration.isEmpty()) {
      builder.append("@ContextConfiguration ").append(contextConfiguration).append(newline);
    }
    if (!autowiredDependencies.isEmpty()) {
      builder.append(" @Autowired ").append(autowiredDependencies).append(newline);
    }
    if (!propertySources.isEmpty()) {
      builder.append(" @PropertySource(").append(propertySources).append(")").append(newline);
    }
    if (!testPropertySources.isEmpty()) {
      builder
          .append(" @TestPropertySource(")
          .append(testPropertySources)
          .append(")")
          .append(newline);
    }
    if (!springProfiles.isEmpty()) {
      builder.append(" @Profile(").append(springProfiles).append(")");
    }
    return builder.toString();
  }

  @SuppressWarnings("unchecked")
  public JSONObject toJson() {
    JSONObject result = new JSONObject();
    result.put("attributeKind", "SpringTest");
    // Dereferenced without a null check, unlike toString, so contextConfiguration must be set
    // before calling this.
    result.put("contextConfigurationParameters", this.contextConfiguration.getParameters());

    JSONArray deps = new JSONArray();
    this.autowiredDependencies.forEach(dep -> deps.add(dep.toJson()));
    result.put("dependenciesToAutowire", deps);

    JSONArray propSources = new JSONArray();
    this.propertySources.forEach(propSources::add);
    result.put("propertySources", propSources);

    JSONArray testPropSources = new JSONArray();
    this.testPropertySources.forEach(testPropSources::add);
    result.put("testPropertySources", testPropSources);

    JSONArray profiles = new JSONArray();
    this.springProfiles.forEach(profiles::add);
    result.put("springProfiles", profiles);

    result.put("transactional", this.transactional);
    result.put("allowBeanDefinitionOverriding", this.allowBeanDefinitionOverriding);
    result.put("entityScan", this.entityScan);
    // Written as the enum constant's name, such as SPRING_UNIT_TEST_KIND.
    result.put("testKind", this.kind.toString());
    result.put("hasWebAppConfiguration", this.hasWebAppConfiguration);

    JSONArray controllers = new JSONArray();
    this.controllerClasses.stream().map(Class::getName).forEach(controllers::add);
    result.put("controllerClasses", controllers);

    return result;
  }

  /**
   * Compares getClass, so a subclass instance never equals a SpringTestConfig. testPropertySources
   * and springProfiles are compared as well, since they change the emitted annotations.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Matching on getClass means an instance never equals an instance of another class, even a
    // subclass.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SpringTestConfig that = (SpringTestConfig) o;
    return transactional == that.transactional
        && allowBeanDefinitionOverriding == that.allowBeanDefinitionOverriding
        && hasWebAppConfiguration == that.hasWebAppConfiguration
        && Objects.equals(contextConfiguration, that.contextConfiguration)
        && Objects.equals(propertySources, that.propertySources)
        && Objects.equals(testPropertySources, that.testPropertySources)
        && Objects.equals(springProfiles, that.springProfiles)
        && Objects.equals(autowiredDependencies, that.autowiredDependencies)
        && Objects.equals(entityScan, that.entityScan)
        && kind == that.kind
        && Objects.equals(controllerClasses, that.controllerClasses);
  }

  @Override
  public int hashCode() {
    // Uses the same eleven fields as equals, so equal configs have equal hashes.
    return Objects.hash(
        contextConfiguration,
        propertySources,
        testPropertySources,
        springProfiles,
        autowiredDependencies,
        transactional,
        allowBeanDefinitionOverriding,
        entityScan,
        kind,
        controllerClasses,
        hasWebAppConfiguration);
  }
}
