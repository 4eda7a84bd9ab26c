/*
 * Adapts a resolved type declaration to ClassInfo over method declarations. findMatchingMethods
 * walks the members of the type's source AST with a MatchingMethodCollector. resolveMethodRef maps
 * a method declaration to a method reference on the type. It tries an attached method group first,
 * then a called method whose name appears in the declaration's name, then the constructor.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.ordering.ClassInfo;
import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.TypeDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.expr.MethodCallExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.zalviren.shaded.com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;
import com.zalviren.shaded.com.github.javaparser.ast.visitor.GenericVisitorAdapter;
import com.zalviren.shaded.com.github.javaparser.ast.visitor.VoidVisitorAdapter;
import com.zalviren.shaded.com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

final class ResolvedClassInfo implements ClassInfo<MethodDeclaration> {

  final ResolvedReferenceTypeDeclaration resolved;

  ResolvedClassInfo(ResolvedReferenceTypeDeclaration resolved) {
    this.resolved = resolved;
  }

  @Override
  public final Optional<List<MethodRef>> findMatchingMethods(
      MethodRef methodRef) {
    // Empty when the type has no source AST or that AST is not a type declaration.
    Optional<TypeDeclaration<?>> ast =
        this.resolved.toAst().flatMap(Optionals.ofType(TypeDeclaration.class));
    if (ast.isPresent()) {
      MatchingMethodCollector collector = new MatchingMethodCollector(methodRef);
      // Uses the fully qualified name when known, else the simple name.
      ClassName className = ClassName.parse(ast.get().getFullyQualifiedName().orElse(ast.get().getNameAsString()));
      ast.get().getMembers().forEach(n -> n.accept(collector, className));
      return collector.result();
    }
    return Optional.empty();
  }

  private boolean hasMethodNamed(String methodName) {
    // Matches by name only, over every method getAllMethods reports, so overloads count alike.
    return this.resolved.getAllMethods().stream()
        .anyMatch(m -> m.getName().equals(methodName));
  }

  @Override
  public final Optional<MethodRef> resolveMethodRef(
      MethodDeclaration methodDeclaration) {
    // An attached method group takes priority; its representative method gives the reference.
    if (methodDeclaration.containsData(DataKeys.METHOD_GROUP)) {
      return Optional.of(
          MethodRef.from(
              methodDeclaration.getData(DataKeys.METHOD_GROUP).getRepresentativeMethod()));
    }
    if (!this.resolved.isReferenceType()) {
      return Optional.empty();
    }
    // The class name is split on dots into nested parts, so Outer.Inner yields parts Outer and
    // Inner under the package.
    ClassName className =
        ClassName.fromParts(
            this.resolved.getPackageName(),
            this.resolved.getClassName().split("\\."));
    List<MethodCallExpr> allCalls = new ArrayList<>();
    methodDeclaration.accept(
        new VoidVisitorAdapter<Void>() {
          @Override
          public void visit(MethodCallExpr n, Void arg) {
            // Visits children first, so every call, including calls nested in arguments, is
            // collected.
            super.visit(n, arg);
            allCalls.add(n);
          }
        },
        null);

    String lowerCase = methodDeclaration.getName().getIdentifier().toLowerCase(Locale.ROOT);
    // Example: for a method named testGetValueTwice that calls get and getValue, both names occur
    // in the lower-cased name; each must exist on the type, and the longer getValue wins.
    Optional<String> maybe =
        allCalls.stream()
            .filter(n -> lowerCase.contains(n.getName().getIdentifier().toLowerCase(Locale.ROOT)))
            .map(NodeWithSimpleName::getNameAsString)
            .filter(this::hasMethodNamed)
            .max(Comparator.comparing(String::length));
    if (maybe.isPresent()) {
      return Optional.of(MethodRef.of(className, maybe.get()));
    }
    // GenericVisitorAdapter stops at the first non-null result, so only the first object creation
    // visited decides, and its type name must equal the resolved class name.
    if (Boolean.TRUE.equals(
            methodDeclaration.accept(
                new GenericVisitorAdapter<Boolean, Void>() {

                  @Override
                  public Boolean visit(ObjectCreationExpr n, Void arg) {
                    return n.getType()
                        .getNameAsString()
                        .equals(ResolvedClassInfo.this.resolved.getClassName());
                  }
                },
                null))
        && lowerCase.contains("constructor")) {
      // <init> is returned only when the method's name also contains constructor.
      return Optional.of(MethodRef.of(className, "<init>"));
    }
    return Optional.empty();
  }
}
