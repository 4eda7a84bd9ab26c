package com.zalviren.combiner.changes;

import com.zalviren.combiner.combine.ChangeSetCombiner;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.shaded.com.github.javaparser.JavaParser;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jface.text.Document;
import com.zalviren.shaded.org.eclipse.jface.text.IDocument;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

/**
 * A test source file and the change sets merged into it. The file is read once; its document holds
 * the source with every change set applied so far.
 */
public final class SourceFile {

  private final Path path;

  private final ChangeSetCombiner combiner;

  private final IDocument document;

  /**
   * @param path the test source file, which need not exist yet
   * @param configuration the configuration of the run
   */
  public SourceFile(Path path, Configuration configuration) {
    this.path = path;
    String source;
    try {
      source = Files.exists(path) ? new String(Files.readAllBytes(path), configuration.getSourceFileEncoding()) : "";
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    this.combiner =
        ChangeSetCombiner.createCombiner(configuration, Collections.emptyMap(), source, name -> true);
    this.document = new Document(source);
  }

  /** Merges the change set into the source. */
  public void apply(ChangeSet changeSet) {
    combiner.addChangeSet(changeSet);
    document.set(combiner.combine());
  }

  /** Takes a change set back out of the source. */
  public void revert(ChangeSet changeSet) {
    combiner.removeChangeSet(changeSet);
    document.set(combiner.combine());
  }

  public IDocument getDocument() {
    return document;
  }

  /** The simple name of the test class: the file name without {@code .java}. */
  public String getClassName() {
    return path.getFileName().toString().replaceFirst("\\.java$", "");
  }

  /** The package declared in the source; empty for the default package. */
  public String getPackageName() {
    return new JavaParser().parse(document.get()).getResult()
        .flatMap(CompilationUnit::getPackageDeclaration)
        .map(PackageDeclaration::getNameAsString)
        .orElse("");
  }
}
