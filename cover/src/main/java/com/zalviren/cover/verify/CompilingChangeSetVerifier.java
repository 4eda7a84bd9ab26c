/*
 * Applies a change set to a test source, writes the result to a temporary .java file under a
 * unique class name, compiles it and runs it on an isolated runner with a timeout. If compiling or
 * running fails, it builds an error log from message templates, reverts the change set and throws
 * a BaseException carrying that log and the temp file path. The source is changed in place, so
 * each failing path must revert it once; the reverted flag and the catch block keep that rule. The
 * temporary file is deleted when the try is left, whatever the outcome.
 */
package com.zalviren.cover.verify;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.compiler.Compilation;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.internalexception.RenameTestClassMessage;
import com.zalviren.cover.message.verification.TestCompilationMessage;
import com.zalviren.cover.message.verification.TestExecutionMessage;
import com.zalviren.cover.messages.MessageTemplates;
import com.zalviren.cover.ris.runtime.output.MessageSink;
import com.zalviren.combiner.changes.ChangeSet;
import com.zalviren.combiner.changes.SourceFile;
import com.zalviren.combiner.transform.ClassRenamer;
import com.zalviren.combiner.transform.SourceRenderer;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/**
 * Compile and run the test method.
 *
 * If compilation or running of the method is unsuccessful, retract the changes and log the failure.
 */
public class CompilingChangeSetVerifier implements ChangeSetVerifier {

  private static final Logger logger = LoggerFactory.getLogger(CompilingChangeSetVerifier.class);

  /**
   * Limit passed to runWithTimeout, which rejects null or non-positive durations.
   */
  private static Duration timeout = Duration.ofSeconds(60);
  private final Path workingDirectory;
  private final Classpath classpath;
  private final ComplianceLevel complianceLevel;
  private final SourceFile testSource;

  public CompilingChangeSetVerifier(
      final Path workingDirectory, final Classpath classpath, final ComplianceLevel complianceLevel,
      final SourceFile testSource) {
    this.workingDirectory = workingDirectory;
    this.classpath = classpath;
    this.complianceLevel = complianceLevel;
    this.testSource = testSource;
  }

  @Override
  public void verifyChangeSet(final MethodGroup classInfo, ChangeSet changeSet, IsolatedTestRunner testRunner) {
    // An empty change set is accepted without touching, compiling or running anything.
    if (changeSet.change.isEmpty()) {
      return;
    }
    // From here on the source holds the changes, and any failure below must revert them.
    testSource.apply(changeSet);
    // Records a revert done inside the try, so the catch does not revert the same change set again
    // when the thrown BaseException passes through it.
    boolean reverted = false;

    // The test is compiled from a temporary .java file under a unique class name.
    try (TempSourceFile tempTestFile = TempSourceFile.create(testSource)) {
      Compilation result =
          Compilation.compile(
              classpath,
              Collections.singletonList(tempTestFile.file.toFile()),
              workingDirectory,
              complianceLevel);

      // Check compilation
      if (!result.success) {
        final ErrorLog errorLog = new ErrorLog();
        // Each error line becomes its own template entry naming the methods; with no lines, a
        // single generic compilation-failed entry is written.
        if (!result.output.isEmpty()) {
          for (String compilationError : result.output) {
            errorLog.append(
                    MessageFormatter.format(
                            MessageTemplates.COMPILATION_ERROR,
                            TestDescriptions.describeMethods(classInfo),
                            compilationError)
                            .getMessage());
            errorLog.append("\n");
          }
        } else {
          errorLog.append(
                  MessageFormatter.format(
                          MessageTemplates.COMPILATION_FAILED, TestDescriptions.describeMethods(classInfo))
                          .getMessage());
          errorLog.append("\n");
        }
        testSource.revert(changeSet);
        reverted = true;
        logger.debug("Dropping test because of compilation errors: {}", result.output);
        throw new BaseException(
            new TestCompilationMessage(
                String.format("%s\n%s", tempTestFile.file, errorLog.toString()),
                result.errors));
      }

      // Run test, give the test up to 60 seconds before timing out
      String testClassName =
          SourceRenderer.qualify(testSource.getPackageName(), tempTestFile.className);
      // The name is qualified with the source's package and the unique temp class name, so the
      // class loaded is the one just compiled.
      ClassTestTask runTask = ClassTestTask.create(testClassName, testRunner);
      TestRunResult runResult = TestRunResult.runWithTimeout(runTask, timeout);
      if (!runResult.succeeded) {
        final ErrorLog errorLog = new ErrorLog();
        // Each distinct message of a NoClassDefFoundError gets a missing-class entry; otherwise
        // one generic execution-failed entry is added.
        if (runResult.failures.stream().anyMatch(NoClassDefFoundError.class::isInstance)) {
          runResult
              .failures
              .stream()
              .filter(NoClassDefFoundError.class::isInstance)
              .map(Throwable::getMessage)
              .distinct()
              .forEach(
                  errorMsg -> {
                    errorLog.append(
                        MessageFormatter.format(
                                MessageTemplates.MISSING_CLASS,
                                TestDescriptions.describeMethods(classInfo),
                                errorMsg)
                            .getMessage());
                    errorLog.append("\n");
                  });
        } else {
          errorLog.append(MessageFormatter.format(
                  MessageTemplates.EXECUTION_FAILED, TestDescriptions.describeMethods(classInfo))
              .getMessage());
          errorLog.append("\n");
        }
        // Every other failure then adds a line with its message, duplicates removed, so a
        // missing-class case still lists unrelated failures.
        runResult
          .failures
          .stream()
          .filter(((Predicate<Throwable>) NoClassDefFoundError.class::isInstance).negate())
          .map(Throwable::getMessage)
          .distinct()
          .forEach(
            errorMsg -> {
              errorLog.append(MessageFormatter.format("Failure reason: {}", errorMsg)
                  .getMessage());
              errorLog.append("\n");
            }
          );
          // The first failure, whatever its type, is attached as the cause.
          final Throwable firstFailure =
              runResult.failures.stream().findFirst().orElse(null);
          testSource.revert(changeSet);
          reverted = true;
          logger.debug("Dropping test because of execution failure");
          throw new BaseException(new TestExecutionMessage(
                  String.format("%s\n%s", tempTestFile.file, errorLog.toString()),
                          firstFailure));
      }
    } catch (RuntimeException | Error e) {
      // Reverts only if no failing branch above already did, then rethrows. This covers errors
      // from renaming, writing, compiling or running, as well as the BaseExceptions thrown above.
      if (!reverted) {
        testSource.revert(changeSet);
      }
      throw e;
    }
  }

  /**
   * Message sink used to gather the error text placed in the thrown message.
   */
  private static final class ErrorLog extends MessageSink {
    private ErrorLog() {
    }
  }

  /**
   * Temporary Java source file, deleted on close.
   */
  private static final class TempSourceFile implements AutoCloseable {
    private final Path file;
    private final String className;

    private TempSourceFile(Path file, String className) {
      this.className = className;
      this.file = file;
    }

    @Override
    public final void close() {
      // Failure to delete is ignored
      file.toFile().delete();
    }

    /**
     * Writes the source, with its class renamed, to a new temp file whose name supplies the unique
     * class name, so a temp file Foo123.java yields class Foo123. Any I/O or rename failure
     * becomes a BaseException naming the original class.
     */
    public static TempSourceFile create(SourceFile sourceFile) {
      String className = sourceFile.getClassName();
      final Path file;
      try {
        // The original class name is the temp file prefix, so the unique name starts with it.
        file = Files.createTempFile(className, ".java");
      } catch (IOException e) {
        throw new BaseException(new RenameTestClassMessage(className, e));
      }
      final Path fileName = file.getFileName();
      assert fileName != null : "createTempFile created an invalid temporary file with null name, full path " + file;
      String uniqueClassName = fileName.toString().replace(".java", "");
      String testContent;
      try {
        testContent =
            ClassRenamer.rename(sourceFile.getDocument(), className, uniqueClassName);
      } catch (BadLocationException e) {
        throw new BaseException(new RenameTestClassMessage(className, e));
      }
      try {
        testContent.replaceAll("\n", "\n> ");
        Files.write(file, Collections.singleton(testContent));
        return new TempSourceFile(file, uniqueClassName);
      } catch (IOException e) {
        throw new BaseException(new RenameTestClassMessage(className, e));
      }
    }
  }
}
