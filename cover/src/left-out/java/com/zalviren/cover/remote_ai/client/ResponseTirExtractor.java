/*
 * Turns the text of a remote AI response into a TIR block by compiling it and reading back its
 * bytecode. extractTir rewrites the response, writes it to a temporary .java file whose class is
 * renamed to match that file, and compiles it into the file's directory. It then reads the class
 * file with ClassFileReader and builds the block that starts at the entry of the no-argument void
 * method create. Both temporary files are deleted in a finally block whether extraction succeeds
 * or not, and each failure is rethrown as a BaseException.
 */
package com.zalviren.cover.remote_ai.client;

import com.zalviren.analysis.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.NameUtils;
import com.zalviren.cover.commons.system.CompilationError;
import com.zalviren.cover.compiler.Compilation;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.remote_ai.client.rewrite.AiResponseRewriter;
import com.zalviren.tir.Block;
import com.zalviren.tir.bytecode.ClassFileReader;
import com.zalviren.tir.bytecode.MethodBody;
import com.zalviren.tir.flow.graph.Label;
import com.zalviren.tir.model.loader.TirLoader;
import com.zalviren.tir.model.target.ref.TestClassRef;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class ResponseTirExtractor {
  private static final Logger logger = LoggerFactory.getLogger(ResponseTirExtractor.class);

  private final Configuration configuration;
  private final Classpath classpath;
  private final TirLoader tirLoader;
  private final String packageName;
  private final TestClassRef sourceContext;

  public ResponseTirExtractor(
      Configuration configuration,
      Classpath classpath,
      TirLoader tirLoader,
      String packageName,
      TestClassRef sourceContext) {
    this.configuration = configuration;
    this.classpath = classpath;
    this.tirLoader = tirLoader;
    this.packageName = packageName;
    this.sourceContext = sourceContext;
  }

  /**
   * Returns the block at the entry of the generated create method; throws BaseException if
   * writing, compiling or reading the class fails.
   */
  public final Block extractTir(RemoteAiResponse response) {
    String responseText = response.getResponseText();
    String rewritten =
        AiResponseRewriter.rewrite(responseText, packageName, configuration, classpath);

    ClassFileReader extractor = new ClassFileReader(tirLoader);
    // Both paths start as null so the finally block can run even when an earlier step throws
    // before the files exist.
    Path sourcePath = null;
    Path classPath = null;

    try {
      try {
        sourcePath = Files.createTempFile("Factory", ".java");
      } catch (IOException exception) {
        throw new BaseException(
            new UnexpectedMessage(
                "Creating temporary file failed: " + sourcePath, exception));
      }

      // the class is renamed to match the temporary file name
      String fileName = sourcePath.getFileName().toString();
      // Drops the five characters of ".java" to get the class name, so a temporary file named
      // Factory123.java gives Factory123.
      String className = fileName.substring(0, fileName.length() - 5);
      // The compiler writes into the source file's directory, so the class file is expected under
      // the package's directory path inside it.
      classPath =
          sourcePath
              .getParent()
              .resolve(NameUtils.packageToPath(packageName) + "/" + className + ".class");

      // Only the exact text "public class Factory" is renamed; a public class must have the same
      // name as its file for the compile to succeed.
      String content =
          rewritten.replace("public class Factory", "public class " + className);
      try {
        Files.write(sourcePath, content.getBytes(StandardCharsets.UTF_8));
      } catch (IOException exception) {
        throw new BaseException(
            new UnexpectedMessage(
                "Writing temporary file failed: " + sourcePath, exception));
      }

      Compilation compiler =
          Compilation.compile(
              configuration.getClasspath(),
              Collections.singletonList(sourcePath.toFile()),
              sourcePath.getParent(),
              configuration.getComplianceLevel());

      // The error message holds the compiled source, each compiler error and the compiler's
      // output, each joined with newlines.
      if (!compiler.success) {
        throw new BaseException(
            new UnexpectedMessage(
                MessageFormat.format(
                    "Failed to compile:\n{0}\n{1}\n{2}",
                    content,
                    compiler.errors.stream().map(CompilationError::toString).collect(Collectors.joining("\n")),
                    compiler.output.stream().collect(Collectors.joining("\n")))));
      }

      try (FileInputStream stream = new FileInputStream(classPath.toFile())) {
        Map<?, ?> extracted = extractor.read(stream);
        // The descriptor "()V" selects a method with no parameters and a void return.
        MethodIdentifier methodId =
            MethodIdentifier.of(
                packageName + "." + className,
                "create",
                "()V");
        MethodBody entry = (MethodBody) extracted.get(methodId);
        Block factory = entry.getGraph().blockFrom((Label) entry.getEntry().get());
        logger.debug("Block extracted: {}", factory);

        return factory;
      } catch (Exception exception) {
        throw new BaseException(
            new UnexpectedMessage("Failed to extract TIR\n" + content, exception));
      }
    } finally {
      // deleteQuietly ignores a null path, so a file that was never created is skipped.
      deleteQuietly(sourcePath);
      deleteQuietly(classPath);
    }
  }

  /**
   * Ignores null paths and I/O errors so that cleanup never replaces the exception already being
   * thrown.
   */
  private static void deleteQuietly(@Nullable Path path) {
    try {
      if (path != null) {
        Files.deleteIfExists(path);
      }
    } catch (IOException ignored) {
    }
  }
}
