/*
 * Holds the outcome of analysing one MethodGroup: either Success with test cases or Error with one
 * message, each carrying statistics and the messages gathered along the way. toServiceResult turns
 * an optional result into a ServiceResult. It serializes the messages to JSON first; then a
 * Success has its test cases normalized and transformed, while an Error has its error serialized.
 * toTirJson gives a plain JSON rendering of a list of test cases.
 */
package com.zalviren.cover.analysis;

import com.zalviren.cover.commons.function.WrappedException;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.service.analyzer.ServiceResult;
import com.zalviren.tir.TirJson;
import com.zalviren.tir.TestCase;
import com.zalviren.tir2jdt.TestCaseTransformer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.json.simple.JSONObject;

/**
 * The AnalysisResult represents the two possible response types - success, and error.
 * If it was successful the result itself will contain a list of test cases,
 * otherwise a message contains the error.
 * In both cases, it also contains the same AnalysisStatistics if available,
 * and a list of messages analyzing was used.
 */
public abstract class AnalysisResult {
    private MethodGroup method;
    protected final AnalysisStatistics statistics;
    /**
     * Public and stored as given; it is not part of equals or hashCode, so two results that differ
     * only in messages compare equal.
     */
    public final List<BaseMessage> messages;

    protected AnalysisResult(final MethodGroup method,
                             final AnalysisStatistics statistics,
                             final List<BaseMessage> messages) {
        this.method = method;
        this.statistics = statistics;
        this.messages = messages;
    }

    public final MethodGroup getMethod() {
        return method;
    }

    public final AnalysisStatistics getStatistics() {
        return statistics;
    }

    /**
     * A test case was found successfully within the given constraints.
     */
    public static final class Success extends AnalysisResult {
        private final List<TestCase> testCases;

        public Success(final MethodGroup method,
                       final AnalysisStatistics statistics,
                       final List<TestCase> testCases,
                       final List<BaseMessage> messages) {
            super(method, statistics, messages);
            this.testCases = testCases;
        }

        /**
         * Returns the stored list itself, so toServiceResult works on the same objects this result
         * holds.
         */
        public final List<TestCase> getTestCases() {
            return testCases;
        }

        @Override
        public final String toString() {
            return "Success for " + getMethod().toString()
                    + " with " + testCases
                    + " and analysis statistics " + statistics;
        }

        @Override
        public final int hashCode() {
            // Adds the test cases to the base hash of method and statistics, matching the fields
            // equals compares.
            return java.util.Objects.hash(super.hashCode(), testCases);
        }

        @Override
        public final boolean equals(final Object obj) {
            // The base equals rejects null and any other class, so once it returns true the cast
            // below cannot fail.
            if (!super.equals(obj)) {
                return false;
            }

            Success rhs = ((Success) obj);
            return testCases.equals(rhs.testCases);
        }
    }

    /**
     * The test cases could not be analyzed to find a test case
     */
    public static final class Error extends AnalysisResult {
        private final BaseMessage error;

        public Error(final MethodGroup method,
                     final AnalysisStatistics statistics,
                     final BaseMessage error,
                     final List<BaseMessage> messages) {
            super(method, statistics, messages);
            this.error = error;
        }

        public final BaseMessage getError() {
            return error;
        }

        @Override
        public final String toString() {
            return "Error for " + getMethod().toString()
                    + " with " + error.getClass().getSimpleName()
                    + " and analysis statistics " + statistics;
        }

        @Override
        public final int hashCode() {
            // Hashes the error on top of the method and statistics, so equal Error objects hash
            // alike.
            return java.util.Objects.hash(super.hashCode(), error);
        }

        @Override
        public final boolean equals(final Object obj) {
            // Same pattern as Success: the base class check means the cast cannot fail, and then
            // only the error is compared.
            if (!super.equals(obj)) {
                return false;
            }

            Error rhs = ((Error) obj);
            return error.equals(rhs.error);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(method, statistics);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // An exact class match means a Success never equals an Error, even with the same method
        // and statistics.
        if (getClass() != o.getClass()) return false;
        AnalysisResult that = (AnalysisResult) o;
        return method.equals(that.method) && statistics.equals(that.statistics);
    }

    @SneakyThrows
    public static ServiceResult toServiceResult(Optional<AnalysisResult> analysisResultOptional,
                                                TestCaseTransformer testCaseTransformer) {
        // An empty optional maps straight to ServiceResult.empty() without serializing any message
        // or statistics.
        if (!analysisResultOptional.isPresent()) {
            return ServiceResult.empty();
        }
        AnalysisResult analysisResult = analysisResultOptional.get();
        // Messages are serialized before the result kind is checked, so a message that fails
        // jsonOf stops both branches. The lambda cannot throw the checked IOException, so it wraps
        // it and hands the work to WrappedException.runAndUnwrap, and @SneakyThrows lets checked
        // exceptions leave this method undeclared.
        List<String> messages =
                WrappedException.runAndUnwrap(
                        () ->
                                analysisResult
                                        .messages
                                        .stream()
                                        .map(
                                                m -> {
                                                    try {
                                                        return m.jsonOf();
                                                    } catch (IOException e) {
                                                        throw WrappedException.wrap(e);
                                                    }
                                                })
                                        .collect(Collectors.toList()));
        if (analysisResult instanceof Success) {
                List<TestCase> testCases = ((Success) analysisResult).getTestCases();
                // process the TIR of each test case before transforming them
                testCases.forEach(TestCase::normalize);

            // The statistics go out as the string form of toJson, and the method group's members
            // are passed alongside the transformed tests.
            return ServiceResult.success(analysisResult.method.getMethods(),
                    testCaseTransformer.transformTestCases(testCases, analysisResult.method),
                    analysisResult.statistics.toJson().toString(),
                    messages);
        } else {
            // With assertions off, any subclass that is not Success reaches the cast below, which
            // throws ClassCastException unless it is an Error.
            assert analysisResult instanceof Error : "Analysis result expected to be Error";
            BaseMessage error = ((Error) analysisResult).getError();
            String errorString;
            // A failure to serialize the error itself is treated as a broken invariant and raised
            // as AssertionError, unlike the message failures above, which go through
            // WrappedException.
            try {
                errorString = error.jsonOf();
            } catch (IOException e) {
                throw new AssertionError("AnalysisResult error expected to be serializable", e);
            }
            return ServiceResult.failure(analysisResult.method.getMethods(),
                    analysisResult.statistics.toJson().toString(),
                    errorString,
                    messages);

        }
    }

    /**
     * Produces one JSON object string per test case, holding its TIR, in input order. An empty
     * input gives an empty list.
     */
    public static List<String> toTirJson(List<TestCase> testCases, MethodGroup method) {
        // Each test case gets its own JSONObject with the single key tir, so three test cases
        // yield a list of three strings.
        List<String> result = new ArrayList<>();
        for (TestCase testCase : testCases) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tir", TirJson.toJson(testCase));
            result.add(jsonObject.toString());
        }
        return result;
    }
}
