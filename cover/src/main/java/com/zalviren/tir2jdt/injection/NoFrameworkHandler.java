/*
 * Handles plain dependencies with no injection framework: it adds no fields, no class annotations
 * and no runner, and refuses to name a bean.
 */
package com.zalviren.tir2jdt.injection;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir2jdt.AnnotationMapper;
import com.zalviren.tir2jdt.TypeNameResolver;
import com.zalviren.tir2jdt.testframework.TestFramework;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A handler for plain dependencies to which no tweaks has to be applied
 */
public final class NoFrameworkHandler implements FrameworkHandler {

  @Override
  public final List<FieldDeclaration> createFieldDeclarations(
      TypeNameResolver typeNameResolver, AST ast, Attribute attribute,
      boolean isSpring, boolean isLegacy) {
    // Plain dependencies are not turned into test class fields, so the attribute is not read and
    // the caller gets an empty list.
    return Collections.emptyList();
  }

  @Override
  public final List<ASTNode> createAnnotations(AnnotationMapper annotationMapper,
      AST ast,
      Attribute attribute, boolean isSpring, TestFramework testFramework) {
    return Collections.emptyList();
  }

  @Override
  public final Optional<ClassName> findBeanType(Attribute attribute,
      TestFramework testFramework) {
    // No runner is needed when no framework is involved.
    return Optional.empty();
  }

  @Override
  public final Expression createBeanExpression(AST ast, TypeModel beanType,
      @Nullable final String name) {
    // No bean fields exist on this path, so any request for one fails with
    // IllegalArgumentException; callers must not build bean expressions for plain dependencies.
    throw new IllegalArgumentException(
        "Cannot get Bean in a plain dependency injection case");
  }
}
