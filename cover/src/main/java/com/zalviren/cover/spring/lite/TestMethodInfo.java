package com.zalviren.cover.spring.lite;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.di.spring.SpringTestAttribute;
import com.zalviren.cover.spring.SpringTestConfig;
import com.zalviren.cover.spring.XmlConfigIndex;
import com.zalviren.cover.spring.proxy.ConstantFeatures;
import com.zalviren.tir.ContextConfiguration;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The Spring test set-up of a method under test, a Spring unit test configuration that the Spring
 * framework makes the test's context from: the XML context files found on the classpath for the
 * class under test, or the configuration classes the settings name, and the active profiles. It
 * resolves the class under test and the other types the context provides (its mocks and beans).
 */
public class TestMethodInfo extends SpringTestConfig
    implements ControllerMethodRef, SpringTestAttribute {

  private final TirMethod type;
  private final Predicate<? super TirMethod> provided;
  private final List<String> contextConfigurations;
  @Nullable private final ExecutableInvocation methodUnderTest;

  private TestMethodInfo(
      final TirMethod type,
      final Predicate<? super TirMethod> provided,
      final ContextConfiguration context,
      final List<String> contextConfigurations,
      final List<String> activeProfiles,
      @Nullable final ExecutableInvocation methodUnderTest) {
    super(context, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(activeProfiles),
        new ArrayList<>(), false, false, null, TestKind.SPRING_UNIT_TEST_KIND, new ArrayList<>(),
        false);
    this.type = type;
    this.provided = provided;
    this.contextConfigurations = contextConfigurations;
    this.methodUnderTest = methodUnderTest;
  }

  /**
   * The set-up for the method of the type: the index's XML files for the type, most likely first,
   * looked up by the profiles' names. The method, the features and the integration-test switch
   * stay with the caller's solver.
   */
  public static TestMethodInfo create(
      final XmlConfigIndex index,
      final TirMethod type,
      final ExecutableInvocation methodUnderTest,
      final ConstantFeatures features,
      final boolean integrationTest,
      final List<String> activeProfiles) {
    List<String> files =
        index.findFiles(activeProfiles, type.declaredClass().getName()).stream()
            .map(XmlConfigIndex.XmlConfigFile::getResourcePath)
            .collect(Collectors.toList());
    return new TestMethodInfo(type, t -> false, ContextConfiguration.fromLocations(files),
        Collections.unmodifiableList(files), activeProfiles, methodUnderTest);
  }

  /**
   * The set-up for the type with the named configuration classes; the context also provides the
   * types the predicate accepts (its mocks and beans).
   */
  public static TestMethodInfo of(
      final TirMethod type,
      final Predicate<? super TirMethod> provided,
      final List<String> configurationClasses,
      final List<String> activeProfiles) {
    ContextConfiguration context = ContextConfiguration.empty();
    context.addClassIdentifiers(
        configurationClasses.stream().map(ClassName::of).collect(Collectors.toList()));
    return new TestMethodInfo(type, provided, context, new ArrayList<>(configurationClasses),
        activeProfiles, null);
  }

  @Override
  public boolean resolves(final TypeModel other) {
    return type.equals(other) || other instanceof TirMethod && provided.test((TirMethod) other);
  }

  @Override
  public final List<String> getContextConfigurations() {
    return contextConfigurations;
  }

  @Override
  public final List<String> getActiveProfiles() {
    return getSpringProfiles();
  }

  /** The controller class of the set-up: the class under test. */
  public final Class<?> getControllerClass() {
    return type.declaredClass();
  }

  /** The handler method under test; null for a set-up made from configuration classes. */
  @Nullable
  public final ExecutableInvocation getControllerMethod() {
    return methodUnderTest;
  }
}
