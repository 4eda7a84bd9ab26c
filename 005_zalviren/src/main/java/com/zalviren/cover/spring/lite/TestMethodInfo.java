package com.zalviren.cover.spring.lite;

import com.zalviren.cover.di.spring.SpringTestAttribute;
import com.zalviren.cover.spring.XmlConfigIndex;
import com.zalviren.cover.spring.proxy.ConstantFeatures;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The Spring test set-up of a method under test: the XML context configurations found on the
 * classpath for the class under test, or the configuration classes the settings name, and the
 * active profiles. It resolves the class under test and the types the context mocks.
 */
public class TestMethodInfo implements ControllerMethodRef, SpringTestAttribute {

  private final TirMethod type;
  private final Predicate<? super TirMethod> mocked;
  private final List<String> contextConfigurations;
  private final List<String> activeProfiles;

  private TestMethodInfo(
      final TirMethod type,
      final Predicate<? super TirMethod> mocked,
      final List<String> contextConfigurations,
      final List<String> activeProfiles) {
    this.type = type;
    this.mocked = mocked;
    this.contextConfigurations = contextConfigurations;
    this.activeProfiles = activeProfiles;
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
    List<String> configurations =
        index.findFiles(activeProfiles, type.declaredClass().getName()).stream()
            .map(XmlConfigIndex.XmlConfigFile::getResourcePath)
            .collect(Collectors.toList());
    return of(type, t -> false, configurations, activeProfiles);
  }

  /** The set-up for the type with the given context configurations; the predicate's types are mocked. */
  public static TestMethodInfo of(
      final TirMethod type,
      final Predicate<? super TirMethod> mocked,
      final List<String> contextConfigurations,
      final List<String> activeProfiles) {
    return new TestMethodInfo(type, mocked, new ArrayList<>(contextConfigurations),
        new ArrayList<>(activeProfiles));
  }

  @Override
  public boolean resolves(final TypeModel other) {
    return type.equals(other) || other instanceof TirMethod && mocked.test((TirMethod) other);
  }

  @Override
  public final List<String> getContextConfigurations() {
    return contextConfigurations;
  }

  @Override
  public final List<String> getActiveProfiles() {
    return activeProfiles;
  }
}
