package com.zalviren.combiner.parser;

import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;

import java.util.Map;

/** Parses Java source into a JDT syntax tree, without resolving bindings. */
public final class JavaSourceParser {

  /**
   * Parses a compilation unit.
   *
   * @param level the JLS level of the tree and the Java version of the source, such as
   *     {@code AST.JLS8}
   * @param source the source of the compilation unit
   * @param kind the class of the root node, {@code CompilationUnit}
   */
  public <T extends ASTNode> T parse(int level, String source, Class<T> kind) {
    ASTParser parser = ASTParser.newParser(level);
    parser.setKind(ASTParser.K_COMPILATION_UNIT);
    Map<String, String> options = JavaCore.getOptions();
    JavaCore.setComplianceOptions(level <= 8 ? "1." + level : Integer.toString(level), options);
    parser.setCompilerOptions(options);
    parser.setSource(source.toCharArray());
    return kind.cast(parser.createAST(null));
  }
}
