package com.zalviren.cover.compiler;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.system.CompilationError;
import com.zalviren.cover.commons.system.ComplianceLevel;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * The outcome of compiling source files against a class path with the JDK's compiler: whether it
 * succeeded, each error with its source file and line, and the compiler's output for them.
 */
public final class Compilation {
  public final boolean success;
  public final List<CompilationError> errors;
  public final List<String> output;

  private Compilation(
      final boolean success, final List<CompilationError> errors, final List<String> output) {
    this.success = success;
    this.errors = errors;
    this.output = output;
  }

  /**
   * @param classpath the class path the sources compile against
   * @param sources the source files
   * @param outputDirectory where the class files go (a new temporary directory if null)
   * @param complianceLevel the Java release the sources are compiled for
   * @return the outcome of the compilation
   */
  public static Compilation compile(
      final Classpath classpath,
      final List<File> sources,
      @Nullable final Path outputDirectory,
      final ComplianceLevel complianceLevel) {
    final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
    try (StandardJavaFileManager files = compiler.getStandardFileManager(diagnostics, null, null)) {
      final Path classes =
          outputDirectory != null ? outputDirectory : Files.createTempDirectory("compiled");
      Files.createDirectories(classes);
      final List<String> options = new ArrayList<>(Arrays.asList(
          "-d", classes.toString(),
          "-cp", classpath.toClasspathString(),
          "--release", complianceLevel.getRelease(),
          "-proc:none"));
      final boolean success = compiler.getTask(new StringWriter(), files, diagnostics, options, null,
          files.getJavaFileObjectsFromFiles(sources)).call();
      final List<CompilationError> errors = new ArrayList<>();
      final List<String> output = new ArrayList<>();
      for (final Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
        if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
          final String message = diagnostic.getMessage(Locale.ROOT);
          errors.add(new CompilationError(
              new File(diagnostic.getSource().toUri()), diagnostic.getLineNumber(), message));
          output.add(String.format("%d: %s", diagnostic.getLineNumber(), message));
        }
      }
      return new Compilation(success, errors, output);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
