package com.zalviren.combiner.transform;

import com.zalviren.shaded.com.github.javaparser.JavaParser;
import com.zalviren.shaded.com.github.javaparser.Position;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.expr.SimpleName;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;
import com.zalviren.shaded.org.eclipse.jface.text.Document;
import com.zalviren.shaded.org.eclipse.jface.text.IDocument;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** Renames a class in its source text, leaving the rest of the text as it is. */
public final class ClassRenamer {

  private ClassRenamer() {}

  /**
   * Returns the source with every occurrence of the simple name {@code className} (the class, its
   * constructors and references to it) replaced by {@code newName}. The document is not changed.
   */
  public static String rename(IDocument source, String className, String newName)
      throws BadLocationException {
    IDocument renamed = new Document(source.get());
    CompilationUnit unit = new JavaParser().parse(source.get()).getResult()
        .orElseThrow(() -> new BadLocationException("Cannot parse the source of " + className));
    List<Position> occurrences = unit.findAll(SimpleName.class).stream()
        .filter(name -> name.getIdentifier().equals(className))
        .map(name -> name.getBegin().get())
        .sorted(Comparator.reverseOrder())
        .collect(Collectors.toList());
    // From the end backwards, so earlier offsets stay valid.
    for (Position begin : occurrences) {
      int offset = renamed.getLineOffset(begin.line - 1) + begin.column - 1;
      renamed.replace(offset, className.length(), newName);
    }
    return renamed.get();
  }
}
