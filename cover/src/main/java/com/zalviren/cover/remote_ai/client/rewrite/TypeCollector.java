package com.zalviren.cover.remote_ai.client.rewrite;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * TypeCollector provides a collection of all types in a class.  This can also be a sub-method.
 */
public final class TypeCollector extends ASTVisitor {
  /**
   * Collects everything it finds, regardless of scope.
   */
  private final Set<Type> types = new LinkedHashSet<>();
  /**
   * When set, every simple name is also collected as a type, so that classes referenced only by
   * name (for example in static calls) are found.  Only collecting for a type declaration sets it.
   */
  private boolean collectNames = false;

  /**
   * collectNames is never cleared and the set is shared, so a later call on this collector adds to
   * earlier results. Returns the live set.
   */
  public final Set<Type> collectTypes(final TypeDeclaration type) {
    collectNames = true;
    type.accept(this);
    // The declared type itself never needs an import.
    types.removeIf(t -> t.isSimpleType() &&
        ((SimpleType) t).getName().getFullyQualifiedName()
                .equals(type.getName().getFullyQualifiedName()));
    return types;
  }

  public final Set<Type> collectMethodTypes(final MethodDeclaration method) {
    method.accept(this);
    return types;
  }

  @Override
  public final boolean visit(final SimpleType type) {
    types.add(type);
    return super.visit(type);
  }

  @Override
  public final boolean visit(final SimpleName name) {
    // A class used only by name does not appear as a type node.
    if (collectNames) {
      // A new node is made per occurrence, including variable and method names. AST nodes compare
      // by identity, so the set keeps duplicates.
      final SimpleType type = name.getAST().newSimpleType(name.getAST().newName(name.getIdentifier()));
      types.add(type);
    }
    return super.visit(name);
  }
}
