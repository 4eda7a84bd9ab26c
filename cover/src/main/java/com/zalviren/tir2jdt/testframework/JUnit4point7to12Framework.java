/*
 * Describes how generated JUnit 4 test classes look, through the TestFramework methods a code
 * generator queries. The Test, Ignore and RunWith annotation names are fixed, while the
 * before/after annotations and the optional Mockito version come from the constructor. It builds
 * JDT field declarations for a Timeout rule and an ExpectedException rule. It turns each
 * expected-exception check into a thrown.expect(...) call followed by the original expression.
 * That output only compiles in a class that also holds the field from
 * createExpectedExceptionField, because the call names the field "thrown" directly.
 */
package com.zalviren.tir2jdt.testframework;

import com.zalviren.cover.commons.mocking.MockitoVersion;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.commons.framework.SpringFramework;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.runner.RunnerType;
import com.zalviren.cover.runner.Runner;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ClassInstanceCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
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

public class JUnit4point7to12Framework implements TestFramework {

  /**
   * Returned by getAnnotationFor for RUN_WITH_SPRINGRUNNER; the runner class it names comes from
   * getTestClassAnnotation.
   */
  private static final ClassName runWith = new ClassName("org.junit.runner", "RunWith");
  private static ClassName testAnnotation = new ClassName("org.junit", "Test");
  private static final ClassName ignoreAnnotation = new ClassName("org.junit", "Ignore");
  /**
   * Supplied by TestFramework.create from the framework setting, and returned unchanged, possibly
   * empty, by the getters.
   */
  private final Optional<ClassName> beforeAnnotation;
  private final Optional<ClassName> afterAnnotation;
  /**
   * Null means no Mockito version was given, which getOptionalConfig reports as an empty Optional.
   */
  @Nullable private final MockitoVersion config;

  public JUnit4point7to12Framework(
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
    return "org.junit.Assert";
  }

  @Override
  public Stream<String> getImports(final TypeModel typeModel) {
    // Beyond the type's name, this adds the two classes that the thrown field and its annotation
    // use.
    return Stream.of(
        TypeNames.nameOf(typeModel), "org.junit.rules.ExpectedException", "org.junit.Rule");
  }

  @Override
  public final FieldDeclaration createTimeoutField(
      final AST ast, final TypeNameResolver typeNameResolver) {
    final FieldDeclaration timeout;

    final VariableDeclarationFragment fragment;
    (fragment = ast.newVariableDeclarationFragment()).setName(ast.newSimpleName("timeout"));
    // The resolver decides whether Timeout is written qualified or simple.
    final Name timeoutName =
        typeNameResolver.qualifiedNameOf(new ClassName("org.junit.rules", "Timeout"));
    final ClassInstanceCreation creation;
    (creation = ast.newClassInstanceCreation())
        .arguments()
        .add(ast.newNumberLiteral("10000"));
    creation.setType(ast.newSimpleType(timeoutName));
    fragment.setInitializer(creation);

    timeout = ast.newFieldDeclaration(fragment);
    // A JDT node can have only one parent, and timeoutName already belongs to the creation's type,
    // so the field type gets a copy.
    timeout.setType(ast.newSimpleType(new AstNodeFactory(ast).copy(timeoutName)));

    final MarkerAnnotation annotation = ast.newMarkerAnnotation();
    annotation.setTypeName(typeNameResolver.qualifiedNameOf(new ClassName("org.junit", "Rule")));

    // The annotation is added before the public keyword, so the field prints as @Rule public.
    timeout.modifiers().add(annotation);
    timeout.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));

    return timeout;
  }

  @Override
  public FieldDeclaration createExpectedExceptionField(
      final AST ast, final TypeNameResolver typeNameResolver) {
    final FieldDeclaration expectedException;

    final VariableDeclarationFragment fragment;
    (fragment = ast.newVariableDeclarationFragment()).setName(ast.newSimpleName("thrown"));

    final Name name =
        typeNameResolver.qualifiedNameOf(new ClassName("org.junit.rules", "ExpectedException"));
    final AstNodeFactory factory = new AstNodeFactory(ast);

    // The initializer calls none() on the resolved ExpectedException name with no arguments. That
    // name is now parented here, so the field type below needs a copy.
    fragment.setInitializer(factory.invokeFull(name, "none", false));
    expectedException = ast.newFieldDeclaration(fragment);
    expectedException.setType(ast.newSimpleType(factory.copy(name)));

    final MarkerAnnotation annotation = ast.newMarkerAnnotation();
    annotation.setTypeName(typeNameResolver.qualifiedNameOf(new ClassName("org.junit", "Rule")));

    // JUnit 4 rule fields must be public, which is also why requiresPublicFields returns true.
    expectedException.modifiers().add(annotation);
    expectedException.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));

    return expectedException;
  }

  @Override
  public Stream<Expression> wrapThrowing(
      final Expression expressionStatement,
      final TypeLiteral exceptionLiteral,
      final AST ast,
      final Function<String, Name> qualifierNames) {

    final AstNodeFactory factory = new AstNodeFactory(ast);

    // The field is referenced by the simple name "thrown", the same name
    // createExpectedExceptionField gives it.
    final MethodInvocation method =
        factory.invokeFull(
            ast.newSimpleName("thrown"), "expect", false, exceptionLiteral);

    // The expect call is placed first because the rule must know the exception type before the
    // throwing expression runs. For example, foo() with IllegalStateException.class yields
    // thrown.expect(IllegalStateException.class) and then foo().
    return Stream.of(method, expressionStatement);
  }

  @Override
  public final boolean isLegacy() {
    return true;
  }

  @Override
  public final Optional<ClassName> getTestClassAnnotation() {
    // The class-level annotation names Spring's JUnit 4 runner.
    return Optional.of(SpringFramework.CANONICAL.getSpringRunner());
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
    return RunnerType.JUnit4.getRunner(classLoader);
  }

  @Override
  public final Optional<ClassName> getAnnotationFor(final TestAttribute testAttribute) {
    // A TestAttribute that is not an AnnotationKind makes this cast throw ClassCastException.
    // BEFORE and AFTER fall to the default here, so they give empty; the before/after names come
    // only through getBeforeAnnotation and getAfterAnnotation.
    switch ((AnnotationKind) testAttribute) {
      case RUN_WITH_SPRINGRUNNER:
        return Optional.of(runWith);
      case DISABLED:
        return Optional.of(ignoreAnnotation);
      default:
        return Optional.empty();
    }
  }

  @Override
  public final @Nullable Optional<MockitoVersion> getOptionalConfig() {
    return Optional.ofNullable(config);
  }

  @Override
  public TestFrameworkSetting getFramework() {
    return TestFrameworkSetting.JUnit4point7to12;
  }

  @Override
  public final boolean requiresPublicFields() {
    return true;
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
