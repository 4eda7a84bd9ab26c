package com.zalviren.cover.analysis;

import com.zalviren.cover.commons.reflect.ClassLoaderHolder;
import com.zalviren.cover.commons.util.UncheckedExceptions;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.service.analyzer.ServiceResult;
import com.zalviren.cover.tir2jdt.ResultCollector;
import com.zalviren.tir.TestBody;
import com.zalviren.tir.TestCase;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Generic generation results.
 *
 * <p>Consists in its simplest form of the method under test and the statistics of the analysis
 * which produced this result. For successful results the list of test cases generated is provided,
 * and for results terminating with an error the reason is provided instead.
 */
public abstract class AnalysisResult {
  private ClassLoaderHolder method;

  protected final AnalysisOutcome statistics;
  private List<BaseMessage> messages;

  /**
   * Constructor for all Generation Result, shouldn't be used on its own.
   *
   * @param method the method this generation result pertains to
   * @param statistics any statistics collected for this result
   * @param messages list of messages collected during the generation
   */
  protected AnalysisResult(
          final ClassLoaderHolder method,
          final AnalysisOutcome statistics,
          final List<BaseMessage> messages) {
    this.method = method;
    this.statistics = statistics;
    this.messages = messages;
  }

  /**
   * Returns the method this generation result pertains to.
   *
   * @return generation result for this method
   */
  public final ClassLoaderHolder getMethod() {
    return method;
  }

  /**
   * Returns the analysis statistics.
   *
   * @return statistics of test case generation run for this result
   */
  public final AnalysisOutcome getStatistics() {
    return statistics;
  }

  /** Result consisting in a list of test cases produced and generation statistics. */
  public static final class Success extends AnalysisResult {

    private final List<TestCase> testCases;

    /**
     * Constructor for a successful result.
     *
     * @param method the method this success result pertains to
     * @param statistics any statistics collected for this result
     * @param messages list of messages collected during the generation of this result
     * @param testCases the list of test cases for this method
     */
    public Success(
            final ClassLoaderHolder method,
            final AnalysisOutcome statistics,
            final List<TestCase> testCases,
            final List<BaseMessage> messages) {
      super(method, statistics, messages);
      this.testCases = testCases;
    }

    /**
     * Returns the test cases generated for this method.
     *
     * @return a list of TestCase objects
     */
    public final List<TestCase> getTestCases() {
      return testCases;
    }

    @Override
    public final String toString() {
      return "Success for "
          + getMethod().toString()
          + " with "
          + testCases
          + " and analysis statistics "
          + statistics;
    }

    @Override
    public final int hashCode() {
      // The super hash covers method and statistics only, so messages never affect it.
      return Objects.hash(super.hashCode(), testCases);
    }

    @Override
    public final boolean equals(Object other) {
      // super.equals returns false unless other has exactly this class, so the cast below cannot
      // fail.
      if (!super.equals(other)) {
        return false;
      }
      final Success that = (Success) other;
      return this.testCases.equals(that.testCases);
    }
  }

  /** Result consisting in an error for the generation of this method and some statistics. */
  public static final class Error extends AnalysisResult {
    private final BaseMessage error;

    /**
     * Constructor for a failed generation result.
     *
     * @param method the method this generation failure result pertains to
     * @param statistics any statistics collected for this result
     * @param errorMessage the unique informational messages describing why generation failed
     * @param otherMessages list of messages collected during with generation of this result
     */
    public Error(
            final ClassLoaderHolder method,
            final AnalysisOutcome statistics,
            final BaseMessage errorMessage,
            final List<BaseMessage> otherMessages) {
      super(method, statistics, otherMessages);
      this.error = errorMessage;
    }

    /**
     * Returns the error message why this analysis failed for this method.
     *
     * @return the informational message describing the error
     */
    public final BaseMessage getError() {
      return error;
    }

    @Override
    public final String toString() {
      return "Error for "
          + getMethod().toString()
          + " with "
          + error.getClass().getSimpleName()
          + " and analysis statistics "
          + statistics;
    }

    @Override
    public final int hashCode() {
      return Objects.hash(super.hashCode(), error);
    }

    @Override
    public final boolean equals(Object other) {
      if (!super.equals(other)) {
        return false;
      }
      final Error that = (Error) other;
      return this.error.equals(that.error);
    }
  }

  @Override
  public int hashCode() {
    // Messages are left out here and in equals, so results differing only in messages are equal.
    return Objects.hash(method, statistics);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // The exact class is compared, so a Success never equals an Error with the same method and
    // statistics.
    if (getClass() != obj.getClass()) {
      return false;
    }
    AnalysisResult other = (AnalysisResult) obj;
    return method.equals(other.method) && statistics.equals(other.statistics);
  }

  /**
   * Converts an analysis result into a service result, with its messages serialized to JSON. An
   * empty optional gives an empty service result.
   *
   * @param analysisResult this call expects the result to be an instance of Success or Error or an
   *     empty optional
   * @param resultCollector transforms the test cases of a successful result
   * @return the service result variant
   */
  public static ServiceResult toServiceResult(
      final Optional<AnalysisResult> analysisResult, final ResultCollector resultCollector) {

    // With no result there is nothing to convert, and the collector is never called.
    if (!analysisResult.isPresent()) {
      return ServiceResult.empty();
    }

    final AnalysisResult outcome = analysisResult.get();

    // Messages are serialized before the branch, so both success and error results carry them.
    // toJson throws the checked IOException, which a stream lambda cannot throw. So it is wrapped
    // inside the lambda and the stream runs under runAndUnwrap.
    List<String> messages =
        UncheckedExceptions.runAndUnwrap(
            () ->
                outcome
                     .messages
                    .stream()
                    .map(
                        m -> {
                          try {
                            return m.toJson();
                          } catch (IOException e) {
                            throw UncheckedExceptions.wrap(e);
                          }
                        })
                    .collect(Collectors.toList()));

    if (outcome instanceof Success) {
      final Success success = (Success) outcome;
      final List<TestCase> testCases = success.getTestCases();
      // Every test body is validated before the collector turns any test case into source.
      testCases
          .stream()
           .map(testCase -> testCase.body)
          .forEach(TestBody::validate);

      // The collector gets the same holder that the service result reports methods from.
      final List testSources =
          resultCollector.transformTestCases(testCases, outcome.method);

      return ServiceResult.success(
              outcome.method.getMethods(),
              testSources,
              outcome.statistics.toJson().toString(),
              messages);
    }

    // This is checked only with assertions on. With them off, any other subclass fails with
    // ClassCastException on the cast below.
    assert outcome instanceof Error : "Analysis result expected to be Error";

    String errorMessage;
    try {
      errorMessage = ((AnalysisResult.Error) outcome).getError().toJson();
    } catch (IOException e) {
      // A non-serializable error message is treated as a broken invariant, not as an I/O failure
      // to report.
      throw new AssertionError("AnalysisResult error expected to be serializable", e);
    }
    return ServiceResult.error(
            outcome.method.getMethods(),
            outcome.statistics.toJson().toString(),
            errorMessage,
            messages);
  }

}
