/*
 * Gathers type declarations from a JDT syntax tree into a list the caller supplies, in the order
 * the walk meets them. Each visit appends its node and returns includeInnerClasses. A false return
 * stops the walk from entering that type, so nested types are not collected.
 */
package com.zalviren.cover.jvmdependant;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EnumDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.RecordDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;

import java.util.List;

public class ClassFinderVisitor extends ASTVisitor {
  /**
   * Filled in place and never cleared, so entries from repeated walks accumulate.
   */
  private final List<AbstractTypeDeclaration> classes;
  private final boolean includeInnerClasses;

  public ClassFinderVisitor(List<AbstractTypeDeclaration> classes, boolean includeInnerClasses) {
    this.classes = classes;
    this.includeInnerClasses = includeInnerClasses;
  }

  @Override
  public boolean visit(TypeDeclaration node) {
    classes.add(node);
    return includeInnerClasses;
  }

  @Override
  public boolean visit(EnumDeclaration node) {
    classes.add(node);
    return includeInnerClasses;
  }

  @Override
  public boolean visit(RecordDeclaration node) {
    classes.add(node);
    return includeInnerClasses;
  }
}
