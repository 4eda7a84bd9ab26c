/*
 * Describes generated TestNG test classes for the code generator. TestNG has no runner annotation,
 * so the class-level annotation is empty. A Spring test class instead extends Spring's TestNG base
 * class, which both getSpringRunner and getRunner() return. Setup and teardown use TestNG's
 * BeforeClass and AfterClass, and expected exceptions become an assertThrows call around a lambda.
 * Timeout fields are refused, and no expected-exception field is produced.
 */
package com.zalviren.tir2jdt.testframework;

import com.zalviren.cover.commons.mocking.MockitoVersion;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.commons.framework.SpringFramework;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.runner.RunnerType;
import com.zalviren.cover.runner.Runner;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.LambdaExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.types.TypeNames;
import com.zalviren.tir.AnnotationKind;
import com.zalviren.tir.TestAttribute;
import com.zalviren.tir2jdt.AstNodeFactory;
import com.zalviren.tir2jdt.TypeNameResolver;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class TestNGFramework implements TestFramework {

  private static ClassName testAnnotation =
    new ClassName("org.testng.annotations", "Test");
  /**
   * Returned by getAnnotationFor for the DISABLED attribute.
   */
  private static final ClassName ignoreAnnotation =
    new ClassName("org.testng.annotations", "Ignore");
  private final Optional<ClassName> beforeAnnotation;
  private final Optional<ClassName> afterAnnotation;
  @Nullable private final MockitoVersion config;

  public TestNGFramework(
            @Nullable final MockitoVersion config,
            final Optional<ClassName> beforeAnnotation,
            final Optional<ClassName> afterAnnotation) {
    this.config = config;
    this.beforeAnnotation = beforeAnnotation;
    this.afterAnnotation = afterAnnotation;
  }

  @Override
  public final ClassName getTestAnnotation() {
    return testAnnotation;
  }

  @Override
  public final Optional<ClassName> getBeforeAnnotation() {
    return beforeAnnotation;
  }

  @Override
  public final Optional<ClassName> getAfterAnnotation() {
    return afterAnnotation;
  }

  @Override
  public final Stream<String> getImports(final TypeModel typeModel) {
    return Stream.of(TypeNames.nameOf(typeModel));
  }

  @Override
  public final String getAssertionClassName() {
    return "org.testng.Assert";
  }

  @Override
  public final Optional<ClassName> getTestClassAnnotation() {
    // Empty because no runner annotation is written; Spring support comes from the base class
    // returned by getSpringRunner.
    return Optional.empty();
  }

  @Override
  public final Optional<ClassName> getBeforeClassAnnotation() {
    // A new ClassName is built on each call, as it is in getAfterClassAnnotation.
    return Optional.of(new ClassName("org.testng.annotations", "BeforeClass"));
  }

  @Override
  public final Optional<ClassName> getAfterClassAnnotation() {
    return Optional.of(new ClassName("org.testng.annotations", "AfterClass"));
  }

  @Override
  public final FieldDeclaration createTimeoutField(
    final AST ast, final TypeNameResolver typeNameResolver) {
    // Every call throws, so callers must not ask this framework for a timeout field.
    throw new RuntimeException("Time outs are not supported for TestNG.");
  }

  @Override
  public final FieldDeclaration createExpectedExceptionField(
    final AST ast, final TypeNameResolver typeNameResolver) {
    // Null means no field; expected exceptions are handled by wrapThrowing's assertThrows call.
    return null;
  }

  @Override
  public final Stream<Expression> wrapThrowing(
      final Expression expressionStatement,
      final TypeLiteral exceptionLiteral,
      final AST ast,
      final Function<String, Name> toExpressionName) {

    // The caller's function chooses the Name form used for assertThrows.
    final Name funcName = toExpressionName.apply("assertThrows");
    final AstNodeFactory factory = new AstNodeFactory(ast);

    final LambdaExpression lambda;
    (lambda = ast.newLambdaExpression()).setBody(expressionStatement);

    // The exception literal precedes the lambda, so foo() with X.class becomes
    // assertThrows(X.class, () -> foo()).
    return Stream.of(factory.invokeFull(funcName, "assertThrows", false, exceptionLiteral, lambda));
  }

  @Override
  public final boolean isLegacy() {
    return true;
  }

  /** TestNG names no runner: a Spring test class extends Spring's TestNG base class. */
  @Override
  public final Optional<ClassName> getSpringRunner() {
    return Optional.of(SpringFramework.CANONICAL.getTestNGSpringBaseClass());
  }

  @Override
  public final Optional<ClassName> getRunner() {
    // The no-argument overload yields the same Spring TestNG base class as getSpringRunner. It is
    // separate from getRunner(ClassLoader) below.
    return getSpringRunner();
  }

  @Override
  public final Runner getRunner(final ClassLoader classLoader) {
    return RunnerType.TestNG.getRunner(classLoader);
  }

  @Override
  public final Optional<ClassName> getAnnotationFor(final TestAttribute testAttribute) {
    // A TestAttribute that is not an AnnotationKind makes this cast throw ClassCastException.
    // There is no RUN_WITH_SPRINGRUNNER case, so that attribute gives empty, and BEFORE and AFTER
    // return the constructor's Optionals.
    switch ((AnnotationKind) testAttribute) {
      case DISABLED:
        return Optional.of(ignoreAnnotation);
      case BEFORE:
        return beforeAnnotation;
      case AFTER:
        return afterAnnotation;
      default:
        return Optional.empty();
    }
  }

  @Override
  public final Optional<MockitoVersion> getOptionalConfig() {
    // Null config gives an empty Optional.
    return Optional.ofNullable(config);
  }

  @Override
  public final TestFrameworkSetting getFramework() {
    return TestFrameworkSetting.TestNG;
  }

  @Override
  public final boolean requiresPublicFields() {
    // Generated fields are declared public for TestNG, as for JUnit 4.
    return true;
  }

  @Override
  public final boolean isTestNgStyle() {
    return true;
  }

  @Override
  public final boolean isMethodLevelAsserts() {
    // False here, while both JUnit frameworks return true.
    return false;
  }
}
