/*
 * Turns raw model output into Java test source: it cuts the text before the imports or class and
 * after the last brace, parses it, and adds the generated package when none is declared. It can
 * then rewrite throws clauses, imports and JUnit imports before printing the tree back to text.
 * The package is set before the post-processing steps because addMissingImports reads it.
 */
package com.zalviren.cover.remote_ai.client.rewrite;

import com.zalviren.analysis.ClassFinder;
import com.zalviren.combiner.parser.JavaSourceParser;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.utils.DiffblueEnvironmentVariable;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;

public final class AiResponseRewriter {
  /**
   * Parses the generated source and, unless post-processing is disabled, fixes its throws
   * clauses and imports.
   */
  public static String rewrite(
      final String s,
      final String generatedPackage,
      final Configuration configuration,
      final ClassFinder finder) {
    final String preambleStripped = SourceRewriter.stripPreamble(s);

    final String braceTrimmed = SourceRewriter.trimAfterLastBrace(preambleStripped);

    final CompilationUnit compilationUnit =
        new JavaSourceParser().parse(8, braceTrimmed, CompilationUnit.class);
    SourceRewriter.ensurePackage(compilationUnit, generatedPackage);

    final String flag = DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_POSTPROCESSING.getValue();
    // Post-processing runs when the variable is unset or equals true, ignoring case; any other
    // value, such as "false" or "1", skips all three steps.
    if (flag == null || Boolean.TRUE.toString().equals(flag.toLowerCase())) {
      SourceRewriter.replaceThrownExceptions(compilationUnit);
      SourceRewriter.addMissingImports(compilationUnit, finder);
      SourceRewriter.migrateJUnitImports(compilationUnit, configuration);
    }
    return compilationUnit.toString();
  }
}
