/*
 * Describes generated JUnit Jupiter test classes for the code generator. No rule fields are built:
 * asking for a timeout field throws, and the expected-exception field is null. Throwing and
 * non-throwing checks are both wrapped in a parameterless lambda passed to assertThrows or
 * assertDoesNotThrow. Before/after annotations from the constructor are returned both by their
 * getters and by getAnnotationFor, and generated fields need not be public.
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

public final class JUnit5Framework implements TestFramework {

  /**
   * Returned by getAnnotationFor for RUN_WITH_SPRINGRUNNER; the extension class itself comes from
   * getTestClassAnnotation.
   */
  private static final ClassName extendWithAnnotation =
      new ClassName("org.junit.jupiter.api.extension", "ExtendWith");

  private static ClassName testAnnotation =
      new ClassName("org.junit.jupiter.api", "Test");

  static {
    // The parameterized test annotation is constructed but not kept.
    new ClassName("org.junit.jupiter.params", "ParameterizedTest");
  }

  /**
   * Returned by getAnnotationFor for the DISABLED attribute.
   */
  private static final ClassName disabledAnnotation = new ClassName("org.junit.jupiter.api", "Disabled");
  private final Optional<ClassName> beforeAnnotation;
  private final Optional<ClassName> afterAnnotation;
  @Nullable private final MockitoVersion config;

  public JUnit5Framework(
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
  public final String getAssertionClassName() {
    return "org.junit.jupiter.api.Assertions";
  }

  @Override
  public final Stream<String> getImports(final TypeModel typeModel) {
    // Only the type's name is imported, since no rule classes are referenced.
    return Stream.of(TypeNames.nameOf(typeModel));
  }

  @Override
  public final FieldDeclaration createTimeoutField(
    final AST ast, final TypeNameResolver typeNameResolver) {
    // Every call throws, so callers must not ask this framework for a timeout field.
    throw new RuntimeException("Time outs are not supported for JUnit5.");
  }

  @Override
  public final FieldDeclaration createExpectedExceptionField(
      final AST ast, final TypeNameResolver typeNameResolver) {
    // Null means no field; the assertThrows wrapping below needs none.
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

    // The exception literal precedes the lambda, giving assertThrows(X.class, () -> expr) as one
    // stream element.
    return Stream.of(factory.invokeFull(funcName, "assertThrows", false, exceptionLiteral, lambda));
  }

  @Override
  public final Expression wrapExpression(
      final Expression expressionStatement,
      final AST ast,
      final Function<String, Name> toExpressionName) {

    // This overrides the interface default, which returns the expression unchanged. Here foo()
    // becomes assertDoesNotThrow(() -> foo()).
    final Name funcName = toExpressionName.apply("assertDoesNotThrow");
    final AstNodeFactory factory = new AstNodeFactory(ast);

    final LambdaExpression lambda;
    (lambda = ast.newLambdaExpression()).setBody(expressionStatement);

    return factory.invokeFull(funcName, "assertDoesNotThrow", false, lambda);
  }

  @Override
  public final boolean isLegacy() {
    return false;
  }

  @Override
  public final Optional<ClassName> getTestClassAnnotation() {
    // The class-level annotation names the Spring extension for Jupiter.
    return Optional.of(SpringFramework.CANONICAL.getSpringExtension());
  }

  @Override
  public final Optional<ClassName> getBeforeClassAnnotation() {
    return Optional.empty();
  }

  @Override
  public final Optional<ClassName> getAfterClassAnnotation() {
    return Optional.empty();
  }

  @Override
  public final Runner getRunner(final ClassLoader classLoader) {
    return RunnerType.JUnit5.getRunner(classLoader);
  }

  @Override
  public final Optional<ClassName> getAnnotationFor(final TestAttribute testAttribute) {
    // Casting a TestAttribute that is not an AnnotationKind throws ClassCastException. Unlike the
    // JUnit 4 mapping, BEFORE and AFTER return the constructor's Optionals, which may be empty.
    switch ((AnnotationKind) testAttribute) {
      case RUN_WITH_SPRINGRUNNER:
        return Optional.of(extendWithAnnotation);
      case DISABLED:
        return Optional.of(disabledAnnotation);
      case BEFORE:
        return beforeAnnotation;
      case AFTER:
        return afterAnnotation;
      default:
        return Optional.empty();
    }
  }

  @Override
  public final @Nullable Optional<MockitoVersion> getOptionalConfig() {
    return Optional.ofNullable(config);
  }

  @Override
  public final TestFrameworkSetting getFramework() {
    return TestFrameworkSetting.JUnitJupiter5;
  }

  @Override
  public final boolean requiresPublicFields() {
    // Jupiter does not need the generated fields to be public.
    return false;
  }

  @Override
  public final boolean isTestNgStyle() {
    return false;
  }

  @Override
  public final boolean isMethodLevelAsserts() {
    return true;
  }
}
