/*
 * Walks a parsed compilation unit with a JDT visitor and records a ClassName for each class,
 * interface and enum declaration, linked to its enclosing type through toClassId.
 */
package com.zalviren.cover.remote_ai.client.context;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EnumDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclarationStatement;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects a ClassName for every class, interface and enum declared in a compilation unit, in visit
 * order, so outer types come before their nested types. Annotation type declarations are never
 * added.
 */
public final class TypeDeclarationCollector extends ASTVisitor {

  private final Set<ClassName> types = new LinkedHashSet<>();
  private final CompilationUnit unit;
  private final String packageName;

  public TypeDeclarationCollector(CompilationUnit unit) {
    this.unit = unit;
    // A unit without a package declaration uses the empty package name.
    this.packageName = unit.getPackage() == null ? ""
                       : unit.getPackage().getName().getFullyQualifiedName();
  }

  /**
   * Each call visits the unit again and adds into the same set, which is returned directly.
   */
  public final Set<ClassName> collect() {
    unit.accept(this);
    return types;
  }

  /**
   * Returning super.visit keeps visiting children, so types declared inside annotations, anonymous
   * classes and method bodies are still collected.
   */
  @Override
  public final boolean visit(AnnotationTypeDeclaration node) {
    return super.visit(node);
  }

  @Override
  public final boolean visit(AnonymousClassDeclaration node) {
    return super.visit(node);
  }

  @Override
  public final boolean visit(EnumDeclaration node) {
    types.add(toClassId(node));
    return super.visit(node);
  }

  @Override
  public final boolean visit(TypeDeclaration node) {
    types.add(toClassId(node));
    return super.visit(node);
  }

  @Override
  public final boolean visit(TypeDeclarationStatement node) {
    return super.visit(node);
  }

  /**
   * Walks up to the nearest enclosing type declaration and recurses for that type's own enclosing
   * type, passing over anonymous classes. For example, in package a.b, Inner inside Outer becomes
   * ClassName("a.b", ClassName("a.b", null, "Outer"), "Inner").
   */
  private ClassName toClassId(ASTNode node) {
    while (node != null) {
      if (node instanceof AbstractTypeDeclaration) {
        return new ClassName(packageName,
                           toClassId(node.getParent()),
                           ((AbstractTypeDeclaration) node).getName().getIdentifier());
      } else {
        node = node.getParent();
      }
    }
    // Reached for a top-level type, where the walk passes the CompilationUnit to a null parent.
    return null;
  }
}
