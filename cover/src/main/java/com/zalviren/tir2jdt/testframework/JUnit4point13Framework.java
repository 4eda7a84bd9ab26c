/*
 * Adapts the JUnit 4.7–4.12 generator for JUnit 4.13 by changing only how expected exceptions are
 * expressed. The annotations, timeout rule, runner and attribute mapping are inherited unchanged
 * from the superclass. There is no ExpectedException rule field. Each expected-exception check
 * becomes a single assertThrows call that wraps the throwing expression in a lambda. Because the
 * thrown field is never produced, the rule imports are also dropped.
 */
package com.zalviren.tir2jdt.testframework;

import com.zalviren.cover.commons.mocking.MockitoVersion;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.LambdaExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.types.TypeNames;
import com.zalviren.tir2jdt.AstNodeFactory;
import com.zalviren.tir2jdt.TypeNameResolver;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class JUnit4point13Framework extends JUnit4point7to12Framework {

  public JUnit4point13Framework(
      @Nullable final MockitoVersion config,
      final Optional<ClassName> beforeAnnotation,
      final Optional<ClassName> afterAnnotation) {
    super(config, beforeAnnotation, afterAnnotation);
  }

  @Override
  public final Stream<String> getImports(final TypeModel typeModel) {
    // Only the type's own name is imported, since no ExpectedException or Rule field is generated
    // for this version.
    return Stream.of(TypeNames.nameOf(typeModel));
  }

  @Override
  public final FieldDeclaration createExpectedExceptionField(
      final AST ast, final TypeNameResolver typeNameResolver) {
    // Returning null means no thrown field is produced, and this class's wrapThrowing never refers
    // to one.
    return null;
  }

  @Override
  public final Stream<Expression> wrapThrowing(
      final Expression expressionStatement,
      final TypeLiteral exceptionLiteral,
      final AST ast,
      final Function<String, Name> toExpressionName) {

    // The caller's function decides the Name form used for assertThrows, for example qualified by
    // the assertion class or left simple.
    final Name funcName = toExpressionName.apply("assertThrows");
    final AstNodeFactory factory = new AstNodeFactory(ast);

    // The lambda takes no parameters and uses the given expression as its body, so the call is
    // deferred until assertThrows runs it. Under JDT rules, the expression must not already have a
    // parent node.
    final LambdaExpression lambda;
    (lambda = ast.newLambdaExpression()).setBody(expressionStatement);

    // The exception literal is passed before the lambda, matching the assertThrows(Class,
    // executable) argument order. The result is a single-element stream.
    return Stream.of(factory.invokeFull(funcName, "assertThrows", false, exceptionLiteral, lambda));
  }

  @Override
  public final TestFrameworkSetting getFramework() {
    return TestFrameworkSetting.JUnit4point13;
  }
}
