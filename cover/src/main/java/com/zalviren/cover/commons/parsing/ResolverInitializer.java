package com.zalviren.cover.commons.parsing;

import com.zalviren.shaded.com.github.javaparser.StaticJavaParser;
import com.zalviren.shaded.com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.zalviren.shaded.com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;

/**
 * Gives the process's shared Java parser (the one StaticJavaParser uses) a symbol resolver over
 * the classes of the JVM.
 */
public final class ResolverInitializer {
  private ResolverInitializer() {}

  public static void initialize() {
    StaticJavaParser.getParserConfiguration().setSymbolResolver(new JavaSymbolSolver(new ReflectionTypeSolver()));
  }
}
