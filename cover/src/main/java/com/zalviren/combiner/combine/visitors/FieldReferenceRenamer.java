package com.zalviren.combiner.combine.visitors;

import com.zalviren.shaded.com.github.javaparser.ast.body.FieldDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.expr.FieldAccessExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.NameExpr;
import com.zalviren.shaded.com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.Map;
import java.util.Optional;

/**
 * Points the references to renamed fields ({@code f} and {@code this.f}) in a method at their new
 * names.
 */
public final class FieldReferenceRenamer extends VoidVisitorAdapter<Void> {

  private final Map<String, FieldDeclaration> fieldsByName;

  private final Map<String, String> renamedFields;

  /**
   * @param fieldsByName the fields of the test class by their current names
   * @param renamedFields old names of renamed fields to their new names
   */
  public FieldReferenceRenamer(
      Map<String, FieldDeclaration> fieldsByName, Map<String, String> renamedFields) {
    this.fieldsByName = fieldsByName;
    this.renamedFields = renamedFields;
  }

  @Override
  public void visit(NameExpr n, Void arg) {
    rename(n.getNameAsString()).ifPresent(n::setName);
  }

  @Override
  public void visit(FieldAccessExpr n, Void arg) {
    super.visit(n, arg);
    if (n.getScope().isThisExpr()) {
      rename(n.getNameAsString()).ifPresent(n::setName);
    }
  }

  private Optional<String> rename(String name) {
    return Optional.ofNullable(renamedFields.get(name)).filter(fieldsByName::containsKey);
  }
}
