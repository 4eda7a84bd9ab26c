package com.zalviren.combiner.combine;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.shaded.com.github.javaparser.resolution.SymbolResolver;
import com.zalviren.shaded.com.github.javaparser.resolution.TypeSolver;
import com.zalviren.shaded.com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.zalviren.shaded.com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.zalviren.shaded.com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;

import java.nio.file.Path;
import java.util.Map;

/** Creates the symbol resolution of the combiner's parser, over the JDK's types. */
public final class SymbolSolverFactory {

  private final TypeSolver typeSolver;

  private SymbolSolverFactory(TypeSolver typeSolver) {
    this.typeSolver = typeSolver;
  }

  public static SymbolSolverFactory create(
      Configuration configuration, Map<Path, Path> importedTypes) {
    return new SymbolSolverFactory(new CombinedTypeSolver(new ReflectionTypeSolver()));
  }

  public TypeSolver getTypeSolver() {
    return typeSolver;
  }

  public SymbolResolver createSymbolResolver() {
    return new JavaSymbolSolver(typeSolver);
  }
}
