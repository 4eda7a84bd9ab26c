package com.zalviren.tir2jdt;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.tir.TirMethod;
import com.zalviren.tir.steps.Literal;

/** Parses the source held by a TIR to produce a compilation unit. */
public class CompilationUnitParser {

  static {
    LoggerFactory.getLogger(CompilationUnitParser.class);
  }

  private final String source;

  private final CompilationUnit compilationUnit;

  /**
   * Parse the code held by the first statement of a TIR.
   *
   * @param tir the TIR whose first statement holds the source.
   */
  public CompilationUnitParser(TirMethod tir) {
    // The body's first statement must be a Literal whose content is the source. Otherwise the cast
    // throws, and an empty body throws on get(0).
    this(((Literal) tir.getBody().getStatements().get(0)).getContent().toString());
  }

  private CompilationUnitParser(String source) {
    // The source is parsed at the Java 8 language level.
    final ASTParser parser = ASTParser.newParser(AST.JLS8);
    parser.setSource(source.toCharArray());
    this.compilationUnit = (CompilationUnit) parser.createAST(null);
    this.source = source;
  }

  /** @return the parsed source */
  @Override
  public String toString() {
    return source;
  }
}
