package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.timing.ResumeScope;
import com.zalviren.cover.commons.timing.Timer;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.message.limitation.LimitationMessage;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.tir.TestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Composed of other {@code TestSources} that will be called upon sequentially until there are
 * enough tests.
 * <p>
 * Stops calling the sources as soon as there are enough tests, even if some of the sources could
 * produce more tests.
 * Swallows the sources' errors unless no test was produced, in which case the first error is
 * rethrown.
 */
public class CompositeSource implements TestSource {

  private static final Logger logger = LoggerFactory.getLogger(CompositeSource.class);
  private final List<TestSource> sources = new ArrayList<>();

  public void add(final TestSource source) {
    sources.add(source);
  }

  public static CompositeSource of(final TestSource... sources) {
    final CompositeSource composite = new CompositeSource();
    // Null arguments are dropped, so of(a, null, b) holds a then b; argument order is the order
    // the sources are asked.
    Arrays.stream(sources).filter(Objects::nonNull).forEach(composite::add);
    return composite;
  }

  @Override
  public final List<TestCase> generate(final CallSite callSite, final int tryMax) {
    final List<TestCase> allTests = new ArrayList<>();

    Optional<BaseException> lastError = Optional.empty();
    // Try each source in sequence, until we reach tryMax
    // Count the tests produced by each source
    final Map<TestSource, Integer> totals = new LinkedHashMap<>();
    for (TestSource source : sources) {
      // Each source is asked only for what is still missing: with tryMax 10 and a first source
      // returning 4, the second is asked for 6.
      final int remaining = tryMax - allTests.size();
      // A tryMax of zero or less asks no source at all and returns an empty list.
      if (remaining <= 0) {
        break;
      }
      try {
        List<TestCase> tests = source.generate(callSite, remaining);
        // A source that threw gets no entry; the map keeps insertion order for the trace line.
        totals.put(source, tests.size());
        allTests.addAll(tests);
      } catch (BaseException exc) {
        // Only the first error is kept; later ones are dropped.
        if (!lastError.isPresent()) {
          lastError = Optional.of(exc);
        }
      }
    }

    // Errors are swallowed as soon as any source produced a test, even a source after the one that
    // failed.
    if (allTests.isEmpty() && lastError.isPresent()) {
      // None of the sources has produced a single test, might as well report the first error seen
      throw lastError.get();
    }

    if (logger.isTraceEnabled()) {
      final String toLog = totals.entrySet().stream()
          .map(entry -> entry.getValue() + " from " + entry.getKey())
          .collect(Collectors.joining(", "));
      logger.trace("Tests generated per source: {}", toLog);
    }

    return allTests;
  }

  public final List<TestCase> fillTests(
      CallSite callSite, RefinementLoop loop, int tryMax, Timer timer) {
    BaseException caughtException = null;
    List<TestCase> allTests;
    // The timer runs for generation only; it is suspended before the tests are executed.
    try (final ResumeScope ignored = new ResumeScope(timer)) {
      // Generate prePopulated tests
      allTests = generate(callSite, Integer.MAX_VALUE);
    }
    // Run the generated tests
    try {
      // Generation is not capped; tryMax limits only the execution.
      loop.refine(allTests, tryMax, false);
    } catch (BaseException be) {
      caughtException = be;
    }

    // The result comes from the loop's tests, not from the generated list.
    return resultOrThrow(callSite, loop, caughtException);
  }

  public final List<TestCase> fillTestsWithRecovery(
      CallSite callSite, RefinementLoop loop, int tryMax, Timer timer) {
    BaseException caughtException = null;
    List<TestCase> allTests = Collections.emptyList();
    try {
      // Generate prePopulated tests
      try (final ResumeScope ignored = new ResumeScope(timer)) {
        allTests = generate(callSite, Integer.MAX_VALUE);
      }
      // Run any tests we have
      loop.refine(allTests, tryMax, false);
    } catch (BaseException be) {
      // Only limitation errors are recovered from; any other error propagates at once.
      if (!(be.getBaseMessage() instanceof LimitationMessage)) {
        throw be;
      }
      // Tests generated before a failure in execution are still rerun below.
      caughtException = be;
      // Continue with what we were given
    }
    try {
      // Run the generated tests again
      if (!allTests.isEmpty()) {
        List<TestCase> genTests =
            allTests.stream().map(TestCase::restart).collect(Collectors.toList());
        // Restarted copies of every generated test are run again, with 0 and true instead of
        // tryMax and false.
        loop.refine(genTests, 0, true);
      }
    } catch (BaseException be) {
      // An error in this second run replaces any error kept from the first.
      caughtException = be;
    }

    return resultOrThrow(callSite, loop, caughtException);
  }

  private static List<TestCase> resultOrThrow(
      CallSite callSite, RefinementLoop loop, @Nullable BaseException caughtException) {
    List<TestCase> result = loop.getTests();

    // Tests held by the loop win over any caught error; the error is thrown only when the loop
    // holds none.
    if (!result.isEmpty()) {
      return result;
    }

    if (caughtException != null) {
      throw caughtException;
    }

    // Neither tests nor an error: report an instantiation limitation naming the target's raw
    // class.
    throw new BaseException(
        new ClassInstantiationMessage(
            ClassName.of(callSite.getCall().getReceiverType().getRawClass())));
  }
}
