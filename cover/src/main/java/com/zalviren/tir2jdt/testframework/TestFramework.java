package com.zalviren.tir2jdt.testframework;

import com.zalviren.cover.commons.mocking.MockitoVersion;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.runner.Runner;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.TestAttribute;
import com.zalviren.tir2jdt.TypeNameResolver;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Describes what generated tests need for one target framework: annotations, imports, rule fields,
 * assertion shapes and the runner.
 */
public interface TestFramework {

  /**
   * Each implementation receives the version's own before/after method annotations. config may be
   * null, in which case getOptionalConfig returns empty. An unmatched version fails with an
   * AssertionError.
   */
  static TestFramework create(final TestFrameworkSetting framework, @Nullable final MockitoVersion config) {
    switch (framework) {
      case JUnit4point7to12:
        return new JUnit4point7to12Framework(config, framework.getBeforeMethodAnnotation(), framework.getAfterMethodAnnotation());
      case JUnit4point13:
        return new JUnit4point13Framework(config, framework.getBeforeMethodAnnotation(), framework.getAfterMethodAnnotation());
      case JUnitJupiter5:
        return new JUnit5Framework(config, framework.getBeforeMethodAnnotation(), framework.getAfterMethodAnnotation());
      case TestNG:
        return new TestNGFramework(config, framework.getBeforeMethodAnnotation(), framework.getAfterMethodAnnotation());
      default:
        throw new AssertionError("Unknown test framework");
    }
  }

  /**
   * Returns the test annotation for the framework.
   * @return test annotation that framework supports.
   */
  ClassName getTestAnnotation();

  /**
   * Returns an optional before unit test annotation for the framework
   * @return before unit test function annotation that framework supports, empty optional if no creation annotations are supported.
   */
  Optional<ClassName> getBeforeAnnotation();

  /**
   * Returns an optional after unit test annotation for the framework
   * @return after unit test function annotation that framework supports, empty optional if no creation annotations are supported.
   */
  Optional<ClassName> getAfterAnnotation();

  /**
   * All test annotations.
   * @return stream that finds all test annotations supported by this framework.
   */
  default Stream<ClassName> getTestAnnotations() {
    // By default this is a one-element stream holding getTestAnnotation().
    return Stream.of(getTestAnnotation());
  }

  Stream<String> getImports(TypeModel typeModel);

  String getAssertionClassName();

  Optional<ClassName> getTestClassAnnotation();

  Optional<ClassName> getBeforeClassAnnotation();

  Optional<ClassName> getAfterClassAnnotation();

  /**
   * Implementations without a timeout rule throw instead of returning a field.
   */
  FieldDeclaration createTimeoutField(
    AST ast, TypeNameResolver typeNameResolver);

  /**
   * May return null when the framework expects exceptions without a rule field.
   */
  FieldDeclaration createExpectedExceptionField(
      AST ast, TypeNameResolver typeNameResolver);

  /**
   * Returns the expressions to emit, in order. This may be a single wrapped call or a setup call
   * followed by the original expression.
   */
  Stream<Expression> wrapThrowing(
      Expression expressionStatement,
      TypeLiteral exceptionLiteral,
      AST ast,
      Function<String, Name> toExpressionName);

  /**
   * Frameworks without an assertion for "does not throw" keep the expression as it is.
   */
  default Expression wrapExpression(
      final Expression expressionStatement,
      final AST ast,
      final Function<String, Name> toExpressionName) {

    return expressionStatement;
  }

  boolean isLegacy();

  /**
   * The class through which the framework itself would create the mocks of a test class. None of
   * these frameworks has one: mock fields are initialised by the runner that the test class names,
   * or by the TestNG setup method.
   */
  default Optional<ClassName> mockitoExtension() {
    return Optional.empty();
  }

  Runner getRunner(ClassLoader classLoader);

  /**
   * The class that a Spring test class extends to run in a Spring context, for frameworks that
   * name no runner in an annotation.
   */
  default Optional<ClassName> getSpringRunner() {
    return Optional.empty();
  }

  /**
   * The class that a test class extends to be run, for frameworks that name no runner in an
   * annotation.
   */
  default Optional<ClassName> getRunner() {
    return Optional.empty();
  }

  /**
   * Empty means the attribute adds no annotation in this framework.
   */
  Optional<ClassName> getAnnotationFor(TestAttribute testAttribute);

  Optional<MockitoVersion> getOptionalConfig();

  TestFrameworkSetting getFramework();

  boolean requiresPublicFields();

  boolean isTestNgStyle();

  boolean isMethodLevelAsserts();
}
