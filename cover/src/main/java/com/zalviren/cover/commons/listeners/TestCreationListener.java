package com.zalviren.cover.commons.listeners;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * A listener that is interested in the test creation lifecycle.
 */
public interface TestCreationListener {
    /**
     * called before generation starts
     *
     * @param methodsUnderTest methods that will be processed in this run
     */
    default void onBeginGeneration(List<MethodIdentifier> methodsUnderTest) {}

    /**
     * called before generating for a given class
     *
     * @param className the class that will be processed
     */
    default void onBeginGenerationForClass(String className) {}

    /**
     * report a method's bytecode line numbers
     *
     * @param method method
     * @param getLineNumbers lazy method for getting the line numbers
     */
    default void onReportLineNumbersForMethod(final MethodIdentifier method,
                    Function<MethodIdentifier, List<Integer>> getLineNumbers) {}

    /**
     * report that a method is untestable for a reason
     *
     * @param method method under test
     * @param reason the reason that the method is untestable
     */
    default void onReportTestabilityForMethod(final MethodIdentifier method,
                    final TestabilityMessage reason) {}

    /**
     * called before generating tests for a method
     *
     * @param methodGroup the methods that will be processed
     * @param isEnableConsumptionCount whether consumption counting is enabled
     */
    default void onBeginGenerationForMethodGroup(MethodGroup methodGroup,
                    boolean isEnableConsumptionCount) {}

    /**
     * called on warnings
     *
     * @param methodGroup the methods that will be processed
     * @param e any warning
     */
    default void onWarningForMethodGroup(MethodGroup methodGroup, BaseMessage e) {}

    /**
     * called when a test case is produced
     *
     * @param methodGroup method under test.
     * @param testPath path to test file.
     */
    default void onTestGenerated(MethodGroup methodGroup, Path testPath) {}

    /**
     * called when we're done generating tests for a method
     *
     * @param methodGroup method under test
     * @param reason the exception message, or nothing, if it succeeded
     * @param isEnableConsumptionCount whether consumption counting is enabled
     */
    default void onFinishGenerationForMethodGroup(MethodGroup methodGroup,
                    Optional<BaseMessage> reason, boolean isEnableConsumptionCount) {}

    /**
     * called after finished generating for a class
     *
     * @param className the class that was processed
     */
    default void onFinishGenerationForClass(String className) {}

    /**
     * called after generation is finished
     */
    default void onFinishGeneration(Optional<BaseMessage> exception) {}
}
