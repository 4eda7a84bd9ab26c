/*
 * Loads the analysis index for the configured module location against the selected classpath and
 * stores it as the user code information fact. The four test-execution facts are marked skipped
 * before reading, so they end up skipped whether the read succeeds or fails.
 */
package com.zalviren.cover.detection;

import static com.zalviren.cover.commons.configuration.CommonsFacts.*;
import static com.zalviren.cover.config.ConfigurationKeys.*;

import com.zalviren.analysis.AnalysisBackend;
import com.zalviren.analysis.IndexReader;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.reflect.ModuleDescriptor;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the index and makes it available as user code information.
 */
public final class IndexLoader extends DetectorBase {

  private final ModuleDescriptor indexedClass;

  public IndexLoader(final ModuleDescriptor indexedClass) {
    super(builder()
      .provides(TESTS_EXECUTE_WITH_JUNIT, TESTS_EXECUTE_WITH_JUNIT_JUPITER, TESTS_EXECUTE_WITH_TESTNG,
        USER_CODE_INFORMATION, EXECUTE_TESTS)
      .requires(SELECTED_CLASSPATH));
    this.indexedClass = indexedClass;
  }

  @Override
  protected final void execute(final Facts context, final Object listener) {
    TESTS_EXECUTE_WITH_JUNIT.skip(context);
    TESTS_EXECUTE_WITH_JUNIT_JUPITER.skip(context);
    TESTS_EXECUTE_WITH_TESTNG.skip(context);
    EXECUTE_TESTS.skip(context);

    // The reader is closed by try-with-resources. The read result is awaited for at most 300
    // milliseconds. Interruption, a failed read, an I/O error or that timeout each become a
    // failure on the user code information fact rather than an exception.
    try (final IndexReader reader = IndexReader.open()) {
      final AnalysisBackend index = reader
        .read(indexedClass.location, SELECTED_CLASSPATH.value(context).get(), new MethodSpecification())
        .get(300, TimeUnit.MILLISECONDS);
      USER_CODE_INFORMATION.set(context, index);
    } catch (InterruptedException | ExecutionException | IOException | TimeoutException e) {
      USER_CODE_INFORMATION.setFailure(context, new UnexpectedMessage("Failed to read index", e));
    }
  }
}
