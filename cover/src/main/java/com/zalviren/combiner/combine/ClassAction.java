package com.zalviren.combiner.combine;

import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.shaded.com.github.javaparser.JavaParser;
import com.zalviren.shaded.com.github.javaparser.ParseResult;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.body.TypeDeclaration;

import javax.annotation.Nullable;

/**
 * Action for the class declaration that starts every change set: a unit with the package, the
 * imports and the test class. Into a file without a class it brings all of it; into an existing
 * test class only the imports that it lacks.
 */
final class ClassAction extends ChangeSetAction<CompilationUnit> {

  ClassAction(CodeGenerationCommand command) {
    super(command);
  }

  @Override
  ParseResult<CompilationUnit> parseSnippet(
      JavaParser parser, String body, @Nullable TestMerger merger) {
    return parser.parse(body);
  }

  @Override
  void applyTo(@Nullable TestMerger merger) {
    assert merger != null : "Can't call getTestClassDeclaration when no processing is active";
    CompilationUnit generated = getNode();
    // The type list belongs to the unit being merged into, also when it is still empty.
    CompilationUnit unit = (CompilationUnit) merger.getTypes().getParentNode().get();
    if (unit.getTypes().isEmpty()) {
      generated.getPackageDeclaration().ifPresent(unit::setPackageDeclaration);
      generated.getTypes().forEach(unit::addType);
    }
    generated.getImports().stream()
        .filter(declaration -> !unit.getImports().contains(declaration))
        .forEach(unit::addImport);
    TypeDeclaration<?> testClass = unit.getType(0);
    merger.setClassName(testClass.getFullyQualifiedName().orElse(testClass.getNameAsString()));
  }
}
