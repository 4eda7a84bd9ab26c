/*
 * Builds a code-sorted table of codes and brief descriptions from three groups of optional
 * messages: reasons, warnings and testability problems. Each group goes through toCodeMap, where
 * an empty Optional stands for that group's default code and description, and the three maps are
 * then merged into Codes.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Stream;

/**
 * Brief of the uncovered reasons
 * using the message object.
 */
public class ErrorCodeSummary {
    /**
     * Sorted map of error codes to brief messages for that error code
     */
    public final SortedMap<String, String> Codes;

    private final MessageFormatter formatter;

    public ErrorCodeSummary(
            MessageFormatter formatter,
            LinkedHashSet<Optional<BaseMessage>> reasonErrors,
            Set<Optional<BaseMessage>> testabilityErrors,
            Set<Optional<BaseMessage>> warningErrors
    ) {
        // The formatter must be set before the toCodeMap calls below, since they read it.
        this.formatter = formatter;
        final Map<String, String> reasonCodes = toCodeMap(
                reasonErrors,
                this.formatter.defaultReasonCode(),
                MessageFormatter.defaultReasonDescription());
        final Map<String, String> warningCodes = toCodeMap(
                warningErrors,
                this.formatter.defaultWarningCode(),
                MessageFormatter.defaultWarningDescription());
        // Testability has no static default description, so it is taken from the formatter's
        // description of a ShouldBeTestedMessage.
        final Map<String, String> testabilityCodes = toCodeMap(
                testabilityErrors,
                this.formatter.defaultTestabilityCode(),
                this.formatter.getDescription(new ShouldBeTestedMessage()));

        // Entries from all three groups are combined and sorted by code, so reason, warning and
        // testability codes are interleaved in string order rather than grouped.
        Codes =
                Stream
                        .concat(
                                reasonCodes.entrySet().stream(),
                                Stream.concat(
                                        warningCodes.entrySet().stream(),
                                        testabilityCodes.entrySet().stream()))
                        .sorted(Comparator.comparing(Map.Entry::getKey))
                        .collect(StreamCollectors.toSortedMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * distinct drops equal Optionals first, so a message repeated in the input yields one entry,
     * and every empty Optional maps to the same default code.
     */
    private Map<String, String> toCodeMap(
            Collection<Optional<BaseMessage>> errors,
            String nullErrorCode,
            String nullErrorReason) {
        return errors
                .stream()
                .distinct()
                .collect(StreamCollectors.toMap(e -> e.map(formatter::getCode).orElse(nullErrorCode),
                        e -> e.map(formatter::getDescription).orElse(nullErrorReason)));
    }
}
