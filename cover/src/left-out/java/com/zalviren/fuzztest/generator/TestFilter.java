/*
 * Narrows a list of generated test cases through filters that each return the cases they keep.
 * ChainedTestFilter passes the output of one filter to the next in list order, so a later filter
 * sees only what earlier ones kept. AbstractTestFilter turns a per-case accepts check into a list
 * filter, and throws a BaseException carrying the subclass's message when nothing passes, so an
 * empty result is an error rather than a value. The concrete filters drop cases with huge string
 * literals, cases whose score is not negative, or null cases, while NonDeterministicFilter keeps
 * every case and tags the nondeterministic ones.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.determinism.NonDeterminismException;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.limitation.NoMeaningfulAssertionMessage;
import com.zalviren.cover.message.limitation.NonDeterministicMethodMessage;
import com.zalviren.text.EqualityHelper;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.analysis.DeterminismChecker;

import java.nio.charset.Charset;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public interface TestFilter {
  List<TestCase> filter2(List<TestCase> scenarios);

  final class ChainedTestFilter implements TestFilter {
    private final List<TestFilter> filters;

    public ChainedTestFilter(List<TestFilter> filters) {
      this.filters = filters;
    }

    @Override
    public final List<TestCase> filter2(List<TestCase> scenarios) {
      // An empty filters list returns the input list itself, unchanged.
      List<TestCase> passed = scenarios;
      for (TestFilter filter : filters) {
        passed = filter.filter2(passed);
      }
      return passed;
    }
  }

  abstract class AbstractTestFilter implements TestFilter {
    public abstract boolean accepts(TestCase value);

    public abstract BaseMessage createMessage();

    @Override
    public final List<TestCase> filter2(List<TestCase> scenarios) {
      List<TestCase> passed = scenarios.stream().filter(this::accepts).collect(Collectors.toList());

      // An empty input also ends here, so every AbstractTestFilter throws on an empty list even
      // when accepts would take any case.
      if (passed.isEmpty()) {
        BaseMessage message = createMessage();
        throw new BaseException(message);
      }

      return passed;
    }
  }

  final class HugeStringFilter extends AbstractTestFilter {
    private Charset charset;

    public HugeStringFilter(Charset charset) {
      this.charset = charset;
    }

    @Override
    public final boolean accepts(TestCase testCase) {
      return testCase.getBody().getLiterals().stream()
          .noneMatch(it -> EqualityHelper.isHugeString(it, charset));
    }

    @Override
    public final BaseMessage createMessage() {
      return new UnexpectedMessage("Generated tests contained huge strings");
    }
  }

  final class NoAssertionFilter extends AbstractTestFilter {
    @Override
    public final boolean accepts(TestCase scenario) {
      // Only a strictly negative score passes; a score of zero is rejected.
      return scenario.getScore() < 0;
    }

    @Override
    public final BaseMessage createMessage() {
      return new NoMeaningfulAssertionMessage();
    }
  }

  final class NullResultFilter extends AbstractTestFilter {
    @Override
    public final boolean accepts(TestCase scenario) {
      return scenario != null;
    }

    @Override
    public final BaseMessage createMessage() {
      return new NoMeaningfulAssertionMessage();
    }
  }

  final class NonDeterministicFilter extends AbstractTestFilter {
    private final DeterminismChecker checker;
    /**
     * Stays null until check throws for some case, and afterwards holds the exception from the
     * most recent such case.
     */
    @Nullable
    private NonDeterminismException failure = null;

    public NonDeterministicFilter(DeterminismChecker checker) {
      this.checker = checker;
    }

    @Override
    public final boolean accepts(TestCase testCase) {
      // Cases that already carry a recorded message pass without the checker being run.
      if (testCase.getRecordedMessage().isPresent()) {
        return true;
      }
      try {
        checker.check(testCase);
        return true;
      } catch (NonDeterminismException e) {
        // The failure is recorded on the case as a message instead of dropping it; together with
        // the two other true returns, this filter never empties a non-empty list.
        failure = e;
        testCase.addMessage(new NonDeterministicMethodMessage(e));
        return true;
      }
    }

    @Override
    public final BaseMessage createMessage() {
      return new NonDeterministicMethodMessage(failure);
    }
  }
}
