/*
 * Generates code for a batch of tests in two phases: first the non-skeleton tests, then the
 * skeleton tests, which run only when the configuration enables them. The message result has three
 * states: null while nothing has been decided, an empty Optional once a test without a message has
 * been generated, and a present message otherwise. The shared noneGenerated flag carries across
 * both phases and decides whether skeletons run as a fallback. The cancellation supplier is
 * checked before each test.
 */
package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.functional.TriConsumer;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.AnalysisCancelledMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.verification.VerificationMessage;
import com.zalviren.tir.TestCase;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/** Generates code for test cases and reports their messages to a {@link CoverageContext}. */
public final class TestRunExecutor {

  /**
   * Called with the test, the request and a boolean flag that differs by call site.
   */
  private final TriConsumer<TestCase, MethodGroup, Boolean> generator;
  private final CoverageContext messageHandler;
  private final Supplier<Boolean> cancelled;
  private final Configuration configuration;

  public TestRunExecutor(
      TriConsumer<TestCase, MethodGroup, Boolean> generator,
      Configuration configuration,
      final CoverageContext messageHandler,
      Supplier<Boolean> cancelled) {
    this.generator = generator;
    this.messageHandler = messageHandler;
    this.cancelled = cancelled;
    this.configuration = configuration;
  }

  /**
   * Generates code for the given tests, the non-skeleton tests first and the skeleton tests
   * afterwards if enabled.
   *
   * @param tests Tests to run.
   * @return Message - if any - of the processed tests; may be null.
   */
  public final Optional<BaseMessage> execute(
      final MethodGroup request, final List<TestCase> tests) {
    // Null means no message has been decided yet.
    Optional<BaseMessage> message = null;

    // partitioningBy always produces both the TRUE and FALSE keys, so neither list is null, though
    // either may be empty.
    Map<Boolean, List<TestCase>> skeletonPartitions =
        tests.stream().collect(Collectors.partitioningBy(t -> t.metadata.isSkeleton()));
    Pair<List<TestCase>, List<TestCase>> skeletonLists =
        Pair.of(skeletonPartitions.get(Boolean.TRUE), skeletonPartitions.get(Boolean.FALSE));

    List<TestCase> skeletons = skeletonLists.first;
    List<TestCase> nonSkeletons = skeletonLists.second;

    // Passed into both phases and cleared whenever the generator returns normally, so it reports
    // whether any code was generated at all.
    AtomicBoolean noneGenerated = new AtomicBoolean(true);
    message = runTests(message, nonSkeletons, noneGenerated, request);
    return runSkeletonTests(message, skeletons, nonSkeletons, noneGenerated, request);
  }

  @Nullable
  private Optional<BaseMessage> runTests(
      @Nullable Optional<BaseMessage> nullableMessage,
      List<TestCase> tests,
      AtomicBoolean noneGenerated,
      final MethodGroup request) {
    Optional<BaseMessage> message = nullableMessage;

    for (TestCase t : tests) {

      if (t.metadata.getMessage().isPresent()) {
        // Once the message becomes an empty Optional it is never overwritten. For example, test A
        // with M1 sets M1, a clean test B then sets empty, and test C with M2 leaves it empty.
        if (message == null || message.isPresent()) {
          message = t.metadata.getMessage();
        }
        // Tests whose message the retention policy does not keep are skipped before they are run.
        if (!TestRetentionPolicy.isTestKept(configuration, t.metadata.getMessage().get())) {
          continue;
        }
      }

      // runSingleTest can store a VerificationMessage on the test, so the checks below read the
      // metadata again.
      message = runSingleTest(message, noneGenerated, t, request);

      // These are tests that gained a message the policy does not keep: they are warned about, and
      // no output is reported for them.
      if (t.metadata.getMessage().isPresent()
          && !TestRetentionPolicy.isTestKept(configuration, t.metadata.getMessage().get())) {
        if (message == null) {
          message = t.metadata.getMessage();
        }
        messageHandler.onWarningForMethodGroup(request, t.metadata.getMessage().get());
        continue;
      } else if (t.metadata.getMessage().isPresent()
          && (t.metadata.getMessage().get() instanceof VerificationMessage)) {
        // Generate code for tests that failed verification as well
        try {
          // The generator is called again for this test with the flag set to true.
          generator.accept(t, request, true);
          noneGenerated.set(false);
        } catch (RuntimeException | AssertionError e) {
          TestRunExecutor.this.messageHandler.onWarningForMethodGroup(
              request, new UnexpectedMessage("Code generation failed", e));
        }
      }

      // Reached for every test that was not skipped by either continue above.
      messageHandler.onOutputTest(request, t.metadata.getMessage(), t.metadata.isSkeleton());
    }

    return message;
  }

  @Nullable
  private Optional<BaseMessage> runSingleTest(
      @Nullable Optional<BaseMessage> nullableMessage,
      AtomicBoolean noneGenerated,
      TestCase t,
      final MethodGroup request) {
    Optional<BaseMessage> message = nullableMessage;

    try {
      // before running any test we check for user cancelled
      if (cancelled.get()) {
        // AnalysisCancelledMessage is not a VerificationMessage, so the catch below rethrows it
        // and the whole execute call ends.
        throw new BaseException(new AnalysisCancelledMessage());
      }

      messageHandler.onBeginVerification();
      // With no message, orElse(true) applies and the generator receives false. With a message, it
      // receives the negation of isNotSpringFailure for that message.
      boolean isSpringFailure =
          t.metadata
              .getMessage()
              .map(BaseException::new)
              .map(TestRetentionPolicy::isNotSpringFailure)
              .orElse(true);

      generator.accept(t, request, !isSpringFailure);
      noneGenerated.set(false);

      // Only a test that had no message resets the result to an empty Optional.
      if (!t.metadata.getMessage().isPresent()) {
        message = Optional.empty();
      }

    } catch (BaseException e) {
      // A verification failure is stored on the test for the caller to inspect; any other
      // BaseException propagates.
      if (e.getBaseMessage() instanceof VerificationMessage) {
        t.setMessage(Optional.of(e.getBaseMessage()));
      } else {
        throw e;
      }
    } catch (RuntimeException | AssertionError e) {
      TestRunExecutor.this.messageHandler.onWarningForMethodGroup(
          request, new UnexpectedMessage("Code generation failed", e));
    } finally {
      // Runs even when cancellation is thrown before onBeginVerification is called.
      messageHandler.onFinishedVerification(request);
    }

    return message;
  }

  @Nullable
  private Optional<BaseMessage> runSkeletonTests(
      @Nullable Optional<BaseMessage> nullableMessage,
      List<TestCase> skeletons,
      List<TestCase> nonSkeletons,
      AtomicBoolean noneGenerated,
      final MethodGroup request) {
    Optional<BaseMessage> message = nullableMessage;

    // Skeletons run only when SKELETON_TESTS_ONLY is on, or when SKELETON_TESTS_AS_FALLBACK is on
    // and no non-skeleton test produced code.
    if (!configuration.isEnabled(Feature.SKELETON_TESTS_ONLY)
        && !(configuration.isEnabled(Feature.SKELETON_TESTS_AS_FALLBACK) && noneGenerated.get())) {
      return message;
    }

    for (TestCase t : skeletons) {
      // before running any test we check for user cancelled
      if (cancelled.get()) {
        throw new BaseException(new AnalysisCancelledMessage());
      }

      // Use the first message of the non-skeleton tests for a skeleton without a message
      if (!t.metadata.getMessage().isPresent()) {
        // Borrows the first message present on any non-skeleton test; this stays an empty Optional
        // if none has one.
        t.setMessage(
            nonSkeletons.stream()
                .flatMap(
                    nonSkeleton ->
                        nonSkeleton.metadata.getMessage().map(Stream::of).orElseGet(Stream::empty))
                .findFirst());
      }

      try {
        generator.accept(t, request, true);

        // A skeleton's message is used only if no earlier phase decided one.
        if (message == null) {
          message = t.metadata.getMessage();
        }
        messageHandler.onOutputTest(request, t.metadata.getMessage(), t.metadata.isSkeleton());
      } catch (RuntimeException | AssertionError e) {
        // A skeleton that fails generation is warned about, and no output is reported for it.
        TestRunExecutor.this.messageHandler.onWarningForMethodGroup(
            request, new UnexpectedMessage("Code generation failed", e));
      }
    }

    return message;
  }
}
