package com.zalviren.combiner.combine.resolution;

import com.zalviren.combiner.combine.symbols.AnnotationNames;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.ImportDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.expr.Name;
import com.zalviren.shaded.com.github.javaparser.resolution.TypeSolver;

import java.util.Optional;

/** Resolves the type names written in a test unit, the way its imports make them visible. */
public final class ResolverFactory {

  private final CompilationUnit unit;

  private final TypeSolver typeSolver;

  ResolverFactory(CompilationUnit unit, TypeSolver typeSolver) {
    this.unit = unit;
    this.typeSolver = typeSolver;
  }

  /**
   * The class that a type name stands for: a qualified name stands for itself; a simple name for
   * the class imported under it, else a class of {@code java.lang}.
   */
  public Optional<ClassName> resolve(Name name) {
    return resolve(name.asString()).map(AnnotationNames::toClassName);
  }

  /** The qualified name of the class that a written type name stands for. */
  public Optional<String> resolve(String name) {
    if (name.contains(".")) {
      return Optional.of(name);
    }
    Optional<String> imported = unit.getImports().stream()
        .filter(declaration -> !declaration.isStatic() && !declaration.isAsterisk())
        .map(ImportDeclaration::getNameAsString)
        .filter(qualified -> qualified.endsWith("." + name))
        .findFirst();
    if (imported.isPresent()) {
      return imported;
    }
    String javaLang = "java.lang." + name;
    return typeSolver.tryToSolveType(javaLang).isSolved() ? Optional.of(javaLang) : Optional.empty();
  }
}
